/*
 * Encodes the message serial number notice (0x1103): a 7-byte header followed by one 14-byte entry
 * per item in the inform list. The data comes from the message body after a JSON round trip into
 * ManageMsgSnInform.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 平台间消息序列号通知(0x1103)：DATA_TYPE u16, DATA_LENGTH u32, SERIES_TOTAL u8，
 * 每项 DATA_TYPE u16, MSG_SN u32, TIME u64
 */
public class EnUpManageMsgSnInform extends T809EnCodeMsg {

    private ManageMsgSnInform inform;

    public EnUpManageMsgSnInform(T809Message message, T809Manager t809Manager) {
        super(message.getMsgHead(), t809Manager);
        this.inform = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), ManageMsgSnInform.class);
    }

    @Override
    public ByteBuf toBody() {
        // 7 header bytes (2 + 4 + 1) plus 14 per entry (2 + 4 + 8); three entries give 49. This is
        // only the starting capacity of the buffer.
        ByteBuf buf = Unpooled.buffer(7 + 14 * inform.getSeriesTotal());
        buf.writeShort(inform.getDateType());
        buf.writeInt(inform.getDataLength());
        buf.writeByte(inform.getSeriesTotal());
        // Each entry holds a data type, the serial last used for it, and a time.
        for (SnInforms item : inform.getInformsList()) {
            buf.writeShort(item.getDataType());
            buf.writeInt(item.getMsgSn());
            buf.writeLong(item.getTime());
        }
        return buf;
    }
}
