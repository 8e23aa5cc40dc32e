/*
 * Encodes the received-location count notice body from a TotalSendBreak parsed through JSON. The
 * body is a 4-byte total, then 8-byte start and end times.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 接收定位信息数量通知(0x9101/0x1101)：DYNAMIC_INFO_TOTAL u32, START_TIME u64, END_TIME u64
 */
public class EnTotalSendBreak extends T809EnCodeMsg {

    private TotalSendBreak total;

    public EnTotalSendBreak(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        this.total = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), TotalSendBreak.class);
    }

    @Override
    public ByteBuf toBody() {
        // 20 = 4 + 8 + 8, so the initial capacity matches the three writes exactly.
        ByteBuf buf = Unpooled.buffer(20);
        // writeInt keeps only the low 32 bits of the total.
        buf.writeInt(total.getTotal());
        buf.writeLong(total.getStartTime());
        buf.writeLong(total.getEndTime());
        return buf;
    }
}
