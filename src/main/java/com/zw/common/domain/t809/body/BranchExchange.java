/*
 * Keeps the sub-type, its declared length and the untouched DATA bytes of a downlink message that
 * names no vehicle.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 下行无车辆业务消息体(0x9300，2019版0x9400)；DATA 原样保留供平台解析
 */
@Data
public class BranchExchange extends T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private byte[] data;
}
