/*
 * Decodes the 2019 service serial-number notice into a ManageMsgSnInform. It reads the header
 * fields, then SERIES_TOTAL entries of 14 bytes each (2 + 4 + 8). The entries are collected in
 * wire order into a list, which is set on the inform before it becomes msgBody.
 */
package com.zw.eureka809.protocol.v2019.decode.body;

import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

/**
 * 2019 平台业务序列号通知(0x9103)：DATA_TYPE u16，DATA_LENGTH u32，SERIES_TOTAL u8，
 * 每项 DATA_TYPE u16，MSG_SN u32，TIME u64
 */
public class DeDownManageMsgSnInform extends T809DeCodeBody {

    public DeDownManageMsgSnInform(ByteBuf in) {
        ManageMsgSnInform inform = new ManageMsgSnInform();
        inform.setDateType(in.readUnsignedShort());
        inform.setDataLength((int) in.readUnsignedInt());
        inform.setSeriesTotal((int) in.readUnsignedByte());
        List<SnInforms> list = new ArrayList<>();
        // The count byte drives the loop, so 0 yields an empty list and at most 255 entries are
        // read. The buffer must hold total × 14 bytes, or the reads throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < inform.getSeriesTotal(); i++) {
            SnInforms sn = new SnInforms();
            sn.setDataType(in.readUnsignedShort());
            sn.setMsgSn((int) in.readUnsignedInt());
            sn.setTime(in.readLong());
            list.add(sn);
        }
        inform.setInformsList(list);
        msgBody = inform;
    }
}
