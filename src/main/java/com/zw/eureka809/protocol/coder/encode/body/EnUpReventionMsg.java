/*
 * Encodes the active safety prevention body by reusing EnUpCtrlMsg19, with false as its flag, and
 * replacing only the payload writer.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;

import io.netty.buffer.ByteBuf;

/**
 * 主动安全防控(0x1C00)编码：车辆头 + DATA(子业务数据的template字节原样写出)
 */
public class EnUpReventionMsg extends EnUpCtrlMsg19 {

    public EnUpReventionMsg(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam, false);
    }

    @Override
    protected void writeData(ByteBuf data) {
        if (mainVehicleInfo.getData() != null) {
            // The sub-data is re-parsed as a JSON object and its template field is read as bytes.
            // With no sub-data the payload stays empty.
            data.writeBytes(JSON.parseObject(JSON.toJSONString(mainVehicleInfo.getData())).getBytes("template"));
        }
    }
}
