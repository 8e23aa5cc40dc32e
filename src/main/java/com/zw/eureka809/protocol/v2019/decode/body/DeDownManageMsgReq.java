/*
 * Decodes the 2019 link management request body into a DownManageMsgReq stored as msgBody, reading
 * the fields in wire order.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 2019 平台链路管理请求(0x9102)：DATA_TYPE u16，DATA_LENGTH u32，START_TIME u64，END_TIME u64
 */
public class DeDownManageMsgReq extends T809DeCodeBody {

    public DeDownManageMsgReq(ByteBuf in) {
        DownManageMsgReq req = new DownManageMsgReq();
        req.setDataType(in.readUnsignedShort());
        // The unsigned 32-bit length is cast to int, so values above 2147483647 become negative.
        req.setDataLength((int) in.readUnsignedInt());
        req.setStartTime(in.readLong());
        req.setEndTime(in.readLong());
        msgBody = req;
    }
}
