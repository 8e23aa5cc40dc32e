/*
 * Decodes a 0x9300 body into BranchExchange with its type, length and raw data bytes. The public
 * constructor ignores the platform parameter and defers to the protected one, which subclasses can
 * also call.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchExchange;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 下行平台间信息交互(0x9300)：DATA_TYPE u16，DATA_LENGTH u32，DATA(原样保留)
 */
public class DeExchange extends T809DeCodeBody {

    public DeExchange(ByteBuf in, T809PlatformParam platformParam) {
        this(in);
    }

    protected DeExchange(ByteBuf in) {
        BranchExchange body = new BranchExchange();
        body.setDataType(in.readUnsignedShort());
        body.setDataLength((int) in.readUnsignedInt());
        // The array is sized from the declared length; a frame shorter than that makes readBytes
        // throw.
        byte[] data = new byte[body.getDataLength()];
        in.readBytes(data);
        body.setData(data);
        msgBody = body;
    }
}
