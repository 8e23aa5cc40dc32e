/*
 * Encodes the body of a time-limited password report. The message body is round-tripped through
 * JSON into an AgingPwdUpData. toBody writes the data type, a fixed data length, then three GBK
 * fields, each padded or cut to a fixed width.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.AgingPwdUpData;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 上报时效口令(0x1700)：DATA_TYPE u16, DATA_LENGTH u32, PLATFORM_ID 11, AUTHORIZE_CODE1 64, AUTHORIZE_CODE2 64
 */
public class EnAgingPwdUpData extends T809EnCodeMsg {

    private AgingPwdUpData data;

    public EnAgingPwdUpData(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        this.data = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), AgingPwdUpData.class);
    }

    @Override
    public ByteBuf toBody() {
        // 145 = 2 (type) + 4 (length) + 11 + 64 + 64, so the initial capacity fits the body
        // exactly.
        ByteBuf buf = Unpooled.buffer(145);
        buf.writeShort(data.getDataType());
        // The length counts only the three data fields, 139 bytes, not the type and length words.
        buf.writeInt(11 + 64 + 64);
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(data.getPlatformId(), 11));
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(data.getAuthorizeCode1(), 64));
        buf.writeBytes(CoderUtil.GBKStringToBytesByLen(data.getAuthorizeCode2(), 64));
        return buf;
    }
}
