/*
 * Link management answer: sub-type, length, platform id, the reported window, and loss and
 * disconnect statistics. All fields are boxed, so unset values stay null.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 2019 平台链路管理应答(0x1102)
 */
@Data
public class UpManageMsgRsp extends T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    /** 平台唯一编码(11位) */
    private String platformId;
    private Long startTime;
    private Long endTime;
    /** 丢失动态信息总数 */
    private Integer loseDymamicSum;
    /** 断链次数 */
    private Integer disconnectNum;
    /** 断链总时长 */
    private Integer disconnectTime;
}
