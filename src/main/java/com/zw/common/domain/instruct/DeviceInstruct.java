/*
 * Log record of one exchanged link instruction; it is serialized to JSON and sent to the instruct
 * topic with platformId as the record key.
 */
package com.zw.common.domain.instruct;

import lombok.Data;

/**
 * 链路交互指令日志
 */
@Data
public class DeviceInstruct {
    private Integer msgId;
    private Integer msgSn;
    private String onlineNum;
    private Integer protocol;
    private String platformName;
    private String platformId;
    private Integer sourceType;
    private Integer dataType;
    /** 1:上行(发出) 0:下行(收到) */
    private Integer isUp;
    /** 原始指令hex */
    private String instruct;
}
