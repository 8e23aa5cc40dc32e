/*
 * Encodes the vehicle static-info exchange (0x1600). It reuses the vehicle header, module
 * conversion and source prefix of EnUpCtrlMsg19 and overrides only the DATA part.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.manager.T809Manager;

import io.netty.buffer.ByteBuf;

/**
 * 车辆静态信息交换(0x1600)编码
 */
public class EnUpBaseMsg19 extends EnUpCtrlMsg19 {

    public EnUpBaseMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }

    public EnUpBaseMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam, boolean withSource) {
        super(msg, t809Manager, t809PlatformParam, withSource);
    }

    @Override
    protected void writeData(ByteBuf data) {
        UpInfo info = module(UpInfo.class);
        // Any sub-type other than 0x1601, or missing module data, leaves DATA empty, so the body
        // is the vehicle header with a data length of 0.
        if (info == null || mainVehicleInfo.getDataType() != 0x1601) return;
        //补报车辆静态信息应答
        writeSource(data);
        // The car info text goes out as raw GBK bytes with no length of its own; the DATA length
        // written by vehicleBody is its only bound.
        data.writeBytes(CoderUtil.GBKStringToBytes(info.getCarInfo()));
    }
}
