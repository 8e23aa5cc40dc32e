/*
 * Decodes the 2019 inter-platform exchange by delegating entirely to DeExchange.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.eureka809.protocol.coder.decode.body.DeExchange;

import io.netty.buffer.ByteBuf;

/**
 * 2019 下行平台间信息交互(0x9300)：DATA_TYPE u16，DATA_LENGTH u32，DATA
 */
public class DeExchange19 extends DeExchange {

    public DeExchange19(ByteBuf in) {
        super(in);
    }
}
