/*
 * Encodes the main-link login request for the 2019 edition by passing true to the inherited body
 * writer.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnLogin;

import io.netty.buffer.ByteBuf;

/**
 * 2019版主链路登录请求(0x1001)：比2011版多MSG_GNSSCENTERID
 */
public class EnLogin19 extends EnLogin {

    public EnLogin19(T809Message message, T809Manager t809Manager) {
        super(message, t809Manager, null);
    }

    @Override
    public ByteBuf toBody() {
        // MainLinkTest shows the effect: the 2019 body is 4 bytes longer and carries the centre id
        // at offset 12.
        return toBody(true);
    }
}
