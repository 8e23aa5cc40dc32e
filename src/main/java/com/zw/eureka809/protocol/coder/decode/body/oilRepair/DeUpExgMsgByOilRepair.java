/*
 * Adds no parsing of its own: plate, colour, type, length and raw data all come from
 * DeBranchVehicleInfo, with the colour mapped by protocol type.
 */
package com.zw.eureka809.protocol.coder.decode.body.oilRepair;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;

import io.netty.buffer.ByteBuf;

/**
 * 油修协议下行动态信息(0x9200)：2011版布局，消息体已由 T809DataDecoder 解密
 */
public class DeUpExgMsgByOilRepair extends DeBranchVehicleInfo {

    public DeUpExgMsgByOilRepair(ByteBuf in, T809PlatformParam platformParam) {
        super(in, platformParam);
    }
}
