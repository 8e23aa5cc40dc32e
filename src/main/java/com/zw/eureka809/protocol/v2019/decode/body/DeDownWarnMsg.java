/*
 * Decodes the 2019 downlink warning exchange by passing only the buffer to DeExchange, so it
 * shares that layout.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;

import io.netty.buffer.ByteBuf;

/**
 * 2019 下行报警交互(0x9400)：无车辆，DATA_TYPE u16，DATA_LENGTH u32，DATA
 */
public class DeDownWarnMsg extends DeExchange {

    public DeDownWarnMsg(ByteBuf in, T809PlatformParam platformParam) {
        super(in);
    }
}
