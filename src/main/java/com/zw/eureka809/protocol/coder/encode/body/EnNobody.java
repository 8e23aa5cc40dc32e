/*
 * Encodes messages that carry no body. toBody returns null rather than an empty buffer, so callers
 * of toBody must handle null.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;

/**
 * 无消息体的消息(如0x1005、0x1004)
 */
public class EnNobody extends T809EnCodeMsg {

    public EnNobody(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
    }

    @Override
    public ByteBuf toBody() {
        return null;
    }
}
