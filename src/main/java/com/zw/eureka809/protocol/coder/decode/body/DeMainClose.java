/*
 * Decodes a single unsigned reason byte, 0 to 255, into a BranchClose body;
 * DeBranchDisconnectInformBreak reuses this for a same-shaped message.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.body.BranchClose;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 上级平台主动关闭链路通知(0x9008)：REASON_CODE u8
 */
public class DeMainClose extends T809DeCodeBody {

    public DeMainClose(ByteBuf in) {
        BranchClose body = new BranchClose();
        body.setReasonCode((int) in.readUnsignedByte());
        msgBody = body;
    }
}
