/*
 * Encodes the 2019 platform link-management answer (0x1102) as a fixed-layout body. Each field is
 * taken from UpManageMsgRsp, which is filled from the message body by a JSON round trip.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 2019 平台链路管理应答(0x1102)：DATA_TYPE u16，DATA_LENGTH u32，PLATFORM_ID 11，START_TIME u64，
 * END_TIME u64，LOSE_DYMAMIC_SUM u32，DISCONNECT_NUM u32，DISCONNECT_TIME u32
 */
public class EnUpManageMsgRsp extends T809EnCodeMsg {
    private final UpManageMsgRsp rsp;

    public EnUpManageMsgRsp(T809Message t809Message, T809Manager t809Manager) {
        super(t809Message.getMsgHead(), t809Manager);
        this.rsp = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), UpManageMsgRsp.class);
    }

    @Override
    public ByteBuf toBody() {
        // 45 = 2 + 4 + 11 + 8 + 8 + 4 + 4 + 4, the sum of the fields written below.
        ByteBuf body = Unpooled.buffer(45);
        body.writeShort(rsp.getDataType());
        // 数据长度按消息体所填写入
        body.writeInt(rsp.getDataLength());
        // The platform id gets a fixed 11-byte width, so START_TIME sits at offset 17 (2 + 4 + 11)
        // and END_TIME at 25; SlaveLinkTest reads both at exactly these offsets.
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(rsp.getPlatformId(), 11));
        body.writeLong(rsp.getStartTime());
        body.writeLong(rsp.getEndTime());
        body.writeInt(rsp.getLoseDymamicSum());
        body.writeInt(rsp.getDisconnectNum());
        body.writeInt(rsp.getDisconnectTime());
        return body;
    }
}
