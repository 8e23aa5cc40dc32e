/*
 * Plate number and color, plus the sub-type, declared length and raw DATA bytes of a downlink
 * vehicle message.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 下行车辆相关业务消息体；DATA 原样保留供平台解析
 */
@Data
public class BranchVehicleInfo extends T809MsgBody {
    private String vehicleNo;
    private Integer vehicleColor;
    private Integer dataType;
    private Integer dataLength;
    private byte[] data;
}
