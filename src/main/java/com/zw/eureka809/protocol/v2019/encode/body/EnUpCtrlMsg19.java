/*
 * Encodes vehicle supervision answers (0x1500) as plate, plate colour, data type, data length and
 * DATA. toBody has writeData fill a scratch buffer, then vehicleBody puts the header in front and
 * releases that buffer. Subclasses for 0x1600 and 0x1C00 override only writeData and reuse
 * module() and writeSource().
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.UpCtrlMsgAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 车辆监管应答(0x1500)编码；车辆头+DATA的写法也供0x1600、0x1C00及2011版共用
 */
public class EnUpCtrlMsg19 extends T809EnCodeMsg {
    /**
     * The message body re-read as MainVehicleInfo; this and the subclasses read the dataType,
     * source fields and data from it.
     */
    protected MainVehicleInfo mainVehicleInfo;
    protected T809PlatformParam t809PlatformParam;
    /** 应答是否以原始数据类型、原始报文序号开头(2019版) */
    protected boolean withSource;

    /**
     * Sets withSource to true, so answers start with the 6-byte source prefix.
     */
    public EnUpCtrlMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        this(msg, t809Manager, t809PlatformParam, true);
    }

    public EnUpCtrlMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam, boolean withSource) {
        super(msg.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        this.withSource = withSource;
        // The JSON round trip turns whatever object the body holds into a MainVehicleInfo.
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        ByteBuf data = Unpooled.buffer();
        writeData(data);
        return vehicleBody(mainVehicleInfo, t809PlatformParam, data);
    }

    /**
     * 车牌号、车牌颜色、数据类型、数据长度、数据；data写入后释放
     */
    public static ByteBuf vehicleBody(MainVehicleInfo info, T809PlatformParam platform, ByteBuf data) {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(info.getVehicleNo()));//车牌号
        body.writeByte(VehicleColorUtil.platColorToT809Color(platform.getProtocolType(), info.getVehicleColor()));//车牌颜色
        body.writeShort(info.getDataType());//数据类型
        // The length must be taken before writeBytes, because writeBytes drains data's readable
        // bytes; for example, 7 pending DATA bytes give a length field of 7.
        body.writeInt(data.readableBytes());//数据长度
        body.writeBytes(data);
        // data is released here, so callers must not use it after this returns; the returned body
        // belongs to the caller.
        data.release();
        return body;
    }

    /** 子业务数据转为指定类，无数据时为null */
    protected <T> T module(Class<T> clazz) {
        // Uses the same JSON round trip as the constructor to map the generic data into the
        // requested class.
        return JSON.parseObject(JSON.toJSONString(mainVehicleInfo.getData()), clazz);
    }

    /** 原始数据类型、原始报文序号 */
    protected void writeSource(ByteBuf data) {
        // Adds 6 bytes (u16 source type, u32 source serial) only when withSource is set; otherwise
        // it writes nothing.
        if (withSource) {
            data.writeShort(mainVehicleInfo.getSourceDataType());
            data.writeInt(mainVehicleInfo.getSourceMsgSn());
        }
    }

    protected void writeData(ByteBuf data) {
        UpCtrlMsgAck ack = module(UpCtrlMsgAck.class);
        if (ack == null) return;
        switch (mainVehicleInfo.getDataType()) {
            // 0x1501 and 0x1505 give the source prefix plus one result byte: 7 bytes with
            // withSource, 1 without.
            case 0x1501://车辆单向监听应答
            case 0x1505://车辆应急接入监管平台应答
                writeSource(data);
                data.writeByte(ack.getResult());
                break;
            case 0x1503://下发车辆报文应答
                // 0x1503 gives the source prefix, a u32 message id and the result byte: 11 bytes
                // with withSource, 5 without.
                writeSource(data);
                data.writeInt(ack.getMsgId());
                data.writeByte(ack.getResult());
                break;
            // Other sub-types write no DATA.
            default:
                break;
        }
    }
}
