/*
 * Decodes a 2019 downlink vehicle message by passing the buffer and platform parameters straight
 * to DeBranchVehicleInfo.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;

import io.netty.buffer.ByteBuf;

/**
 * 2019 下行车辆业务消息：与2011版布局相同
 */
public class DeBranchVehicleInfo19 extends DeBranchVehicleInfo {

    public DeBranchVehicleInfo19(ByteBuf in, T809PlatformParam platformParam) {
        super(in, platformParam);
    }
}
