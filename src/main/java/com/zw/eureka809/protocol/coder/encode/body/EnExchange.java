/*
 * Encodes an inter-platform exchange body without a vehicle header. toBody first lets writeData
 * fill a scratch buffer, then writes the data type, that buffer's length and its bytes, and
 * releases the scratch buffer. Subclasses can override writeData, module or writeInfo to change
 * only the payload.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.PlatformMsgAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 平台间信息交互(0x1300)编码：DATA_TYPE、DATA_LENGTH、DATA，无车辆头
 */
public class EnExchange extends T809EnCodeMsg {
    protected MainVehicleInfo mainVehicleInfo;

    public EnExchange(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        // The payload goes into its own buffer first because DATA_LENGTH must precede it and is
        // only known after the payload is written.
        ByteBuf data = Unpooled.buffer();
        writeData(data);
        ByteBuf body = Unpooled.buffer();
        body.writeShort(mainVehicleInfo.getDataType());//数据类型
        body.writeInt(data.readableBytes());//数据长度
        body.writeBytes(data);
        data.release();
        return body;
    }

    /** 子业务数据，无数据时为null */
    protected PlatformMsgAck module() {
        return JSON.parseObject(JSON.toJSONString(mainVehicleInfo.getData()), PlatformMsgAck.class);
    }

    protected void writeData(ByteBuf data) {
        PlatformMsgAck ack = module();
        // With no sub-data the payload stays empty, so the body is just the data type and a length
        // of 0.
        if (ack == null) return;
        switch (mainVehicleInfo.getDataType()) {
            // 0x1301 payload: one object-type byte, then the object ID as 12 GBK bytes, then the
            // info block from writeInfo.
            case 0x1301://平台查岗应答
                data.writeByte(ack.getObjectType());
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getObjectId(), 12));
                writeInfo(data, ack);
                break;
            case 0x1302://下发平台间报文应答
                data.writeInt(ack.getInfoId());
                break;
            // Other data types write no payload, so the length field is 0.
            default:
                break;
        }
    }

    /** 信息ID、信息长度、信息内容 */
    protected void writeInfo(ByteBuf data, PlatformMsgAck ack) {
        // The length field counts encoded GBK bytes, not characters, so two Chinese characters
        // give a length of 4.
        byte[] content = CoderUtil.GBKStringToBytes(ack.getInfoContent());
        data.writeInt(ack.getInfoId());
        data.writeInt(content.length);
        data.writeBytes(content);
    }
}
