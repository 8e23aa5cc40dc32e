/*
 * Encodes the 2019 body of an inter-platform exchange (0x1300) by choosing the DATA layout from
 * the sub-type. mainVehicleInfo, module() and writeInfo come from EnExchange, and writeData only
 * appends to the buffer it is given.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.module.PlatformMsgAck;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;

import io.netty.buffer.ByteBuf;

/**
 * 2019版平台间信息交互(0x1300)编码
 */
public class EnExchange19 extends EnExchange {

    public EnExchange19(T809Message msg, T809Manager t809Manager) {
        super(msg, t809Manager, null);
    }

    @Override
    protected void writeData(ByteBuf data) {
        switch (mainVehicleInfo.getDataType()) {
            // Writes the object type byte, then the responder, the responder phone and the object
            // id with fixed widths of 16, 20 and 20 bytes, and then the inherited info part. With
            // no module data nothing is written.
            case 0x1301://平台查岗应答
                PlatformMsgAck ack = module();
                if (ack == null) return;
                data.writeByte(ack.getObjectType());
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getResponder(), 16));
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getResponderTel(), 20));
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(ack.getObjectId(), 20));
                writeInfo(data, ack);
                break;
            case 0x1302://下发平台间报文应答
                // Six bytes in all: the answered data type as u16, then that message's serial as
                // u32.
                data.writeShort(mainVehicleInfo.getSourceDataType());
                data.writeInt(mainVehicleInfo.getSourceMsgSn());
                break;
            // Any other sub-type leaves DATA empty.
            default:
                break;
        }
    }
}
