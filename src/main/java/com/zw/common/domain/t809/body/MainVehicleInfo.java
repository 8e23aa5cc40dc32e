/*
 * Uplink vehicle body; data holds a sub-business module object. Color, source type and source
 * sequence number default to zero, and messages that are not replies keep those zeros.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 上行车辆相关业务消息体：车牌号、车牌颜色、子业务类型与子业务数据
 */
@Data
public class MainVehicleInfo extends T809MsgBody {
    private String vehicleNo;
    private Integer vehicleColor = 0;
    private Integer dataType;
    /** 应答类消息的原始数据类型与原始报文序列号(2019) */
    private Integer sourceDataType = 0;
    private Integer sourceMsgSn = 0;
    /** 子业务数据 */
    private Object data;
}
