/*
 * Encodes the one-byte body of a lower platform's notice that it is closing the slave link. The
 * body is converted to BranchClose through JSON, and toBody writes its reason code.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 下级平台主动关闭主从链路通知(0x1008)：REASON_CODE u8
 */
public class EnBranClose extends T809EnCodeMsg {

    private BranchClose branchClose;

    public EnBranClose(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        this.branchClose = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchClose.class);
    }

    @Override
    public ByteBuf toBody() {
        // writeByte keeps only the low 8 bits of the reason code.
        return Unpooled.buffer(1).writeByte(branchClose.getReasonCode());
    }
}
