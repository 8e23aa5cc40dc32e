/*
 * Encodes the main-link login request body from a PlatformInfo that is parsed from the message
 * body through JSON. toBody() uses the layout without the center ID. Subclasses can call
 * toBody(true) to insert the center ID after the password.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 主链路登录请求(0x1001)
 */
public class EnLogin extends T809EnCodeMsg {

    protected PlatformInfo info;

    public EnLogin(T809Message message, T809Manager t809Manager, T809PlatformParam platform) {
        super(message.getMsgHead(), t809Manager);
        this.info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), PlatformInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        return toBody(false);
    }

    /**
     * USERID u32, PASSWORD 8, [MSG_GNSSCENTERID u32(2019)], DOWN_LINK_IP 32, DOWN_LINK_PORT u16
     */
    protected ByteBuf toBody(boolean withCenterId) {
        ByteBuf buf = Unpooled.buffer(50);
        // The user name must be decimal text. It is trimmed, parsed as a long, and its low 32 bits
        // are written, so 4294967295 goes out as FF FF FF FF. Non-numeric text throws
        // NumberFormatException.
        buf.writeInt((int) Long.parseLong(info.getUserName().trim()));
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getPassword(), 8));
        if (withCenterId) {
            buf.writeInt(info.getCenterId());
        }
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getHost(), 32));
        // Only the low 16 bits of the port are written.
        buf.writeShort(info.getPort());
        return buf;
    }
}
