/*
 * Decodes a 0x9101 body into TotalSendBreak: a 32-bit count, then start and end times read as
 * signed 64-bit values.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 接收定位信息数量通知(0x9101)：DYNAMIC_INFO_TOTAL u32，START_TIME u64，END_TIME u64
 */
public class DeBranchBreak extends T809DeCodeBody {

    public DeBranchBreak(ByteBuf in, T809PlatformParam platformParam) {
        TotalSendBreak body = new TotalSendBreak();
        // The unsigned count is narrowed to int, so values above Integer.MAX_VALUE become
        // negative.
        body.setTotal((int) in.readUnsignedInt());
        body.setStartTime(in.readLong());
        body.setEndTime(in.readLong());
        msgBody = body;
    }
}
