/*
 * Decodes a login reply into LoginAck: an unsigned result byte, then a verify code read as a
 * signed 32-bit int.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.LoginAck;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 主链路登录应答(0x1002)：RESULT u8，VERIFY_CODE u32
 */
public class DeLoginAck extends T809DeCodeBody {

    public DeLoginAck(ByteBuf in) {
        LoginAck ack = new LoginAck();
        ack.setResult((int) in.readUnsignedByte());
        ack.setVerifyCode(in.readInt());
        msgBody = ack;
    }
}
