/*
 * Encodes the main-link logout body from a MainLogout parsed through JSON. The body is a 4-byte
 * user ID followed by an 8-byte GBK password, 12 bytes in all.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 主链路注销请求(0x1003)：USERID u32, PASSWORD 8
 */
public class EnMainLogout extends T809EnCodeMsg {

    private MainLogout logout;

    public EnMainLogout(T809Message message, T809Manager t809Manager, T809PlatformParam platform) {
        super(message.getMsgHead(), t809Manager);
        this.logout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainLogout.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf buf = Unpooled.buffer(12);
        // The user ID text is trimmed, parsed as a decimal long, then cut to 32 bits. Non-numeric
        // text throws NumberFormatException.
        buf.writeInt((int) Long.parseLong(logout.getUserID().trim()));
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(logout.getPassword(), 8));
        return buf;
    }
}
