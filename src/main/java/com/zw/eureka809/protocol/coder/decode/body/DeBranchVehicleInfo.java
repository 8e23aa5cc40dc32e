/*
 * Decodes the vehicle wrapper of downlink messages. The colour is converted through
 * VehicleColorUtil according to the platform's protocol type. The inner data bytes are copied
 * unparsed for later handlers.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;

/**
 * 下行车辆业务消息：VEHICLE_NO 21，VEHICLE_COLOR u8，DATA_TYPE u16，DATA_LENGTH u32，DATA(原样保留)
 */
public class DeBranchVehicleInfo extends T809DeCodeBody {

    public DeBranchVehicleInfo(ByteBuf in, T809PlatformParam platformParam) {
        BranchVehicleInfo info = new BranchVehicleInfo();
        byte[] vehicleNo = new byte[21];
        in.readBytes(vehicleNo);
        // The plate is a fixed 21-byte field turned into text by CoderUtil.
        info.setVehicleNo(CoderUtil.getStringByBytes(vehicleNo));
        // 国标颜色转平台颜色
        info.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(platformParam.getProtocolType(), in.readUnsignedByte()));
        info.setDataType(in.readUnsignedShort());
        info.setDataLength((int) in.readUnsignedInt());
        // The data length comes from the message itself; if fewer bytes are readable than it
        // declares, readBytes throws IndexOutOfBoundsException.
        byte[] data = new byte[info.getDataLength()];
        in.readBytes(data);
        info.setData(data);
        msgBody = info;
    }
}
