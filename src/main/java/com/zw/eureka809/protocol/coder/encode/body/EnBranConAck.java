/*
 * Encodes the one-byte slave-link connect reply. The message body is converted to BranchConAck
 * through JSON, and toBody writes its result as a single byte.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchConAck;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 从链路连接应答(0x9002)：RESULT u8
 */
public class EnBranConAck extends T809EnCodeMsg {
    private final BranchConAck ack;

    public EnBranConAck(T809Message t809Message, T809Manager t809Manager) {
        super(t809Message.getMsgHead(), t809Manager);
        this.ack = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchConAck.class);
    }

    @Override
    public ByteBuf toBody() {
        // Only the low 8 bits of the result are written.
        return Unpooled.buffer(1).writeByte(ack.getResult());
    }
}
