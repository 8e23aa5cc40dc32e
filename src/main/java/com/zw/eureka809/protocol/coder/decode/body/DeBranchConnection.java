/*
 * Decodes a 4-byte verify code into a BranchLogout body; the same body type serves both connection
 * and logout requests.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 从链路连接请求(0x9001)：VERIFY_CODE u32
 */
public class DeBranchConnection extends T809DeCodeBody {

    public DeBranchConnection(ByteBuf in) {
        BranchLogout body = new BranchLogout();
        // The code is read as a signed int, so values above 0x7FFFFFFF come out negative.
        body.setVerifyCode(in.readInt());
        msgBody = body;
    }
}
