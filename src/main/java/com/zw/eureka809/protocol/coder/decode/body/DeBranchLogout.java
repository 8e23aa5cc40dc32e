/*
 * Decodes exactly as DeBranchConnection, producing a BranchLogout with the verify code.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import io.netty.buffer.ByteBuf;

/**
 * 从链路注销请求(0x9003)：VERIFY_CODE u32，与0x9001相同
 */
public class DeBranchLogout extends DeBranchConnection {

    public DeBranchLogout(ByteBuf in) {
        super(in);
    }
}
