/*
 * Encodes the 2019 alarm exchange. For 0x1402, 0x1403 and 0x1410 with data present, it writes the
 * alarm content through the inherited get1402_SH; for anything else it defers entirely to
 * EnUpWarnMsg19.
 */
package com.zw.eureka809.protocol.v2019.encode.body.zhongwei;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 中位2019报警信息交互：0x1402/0x1403/0x1410按get1402_SH结构写报警内容，其余同EnUpWarnMsg19
 */
public class EnUpWarnMsg19ZhongWei extends EnUpWarnMsg19 {
    /**
     * A separate copy of the body as MainVehicleInfo, parsed again here so toBody can pick the
     * sub-type.
     */
    private final MainVehicleInfo mainVehicleInfo;

    public EnUpWarnMsg19ZhongWei(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        int dataType = mainVehicleInfo.getDataType();
        // Any other sub-type, or a missing data object, gets the parent's body unchanged.
        if ((dataType != 0x1402 && dataType != 0x1403 && dataType != 0x1410) || mainVehicleInfo.getData() == null) {
            return super.toBody();
        }
        ByteBuf data = Unpooled.buffer();
        get1402_SH(JSON.parseObject(JSON.toJSONString(mainVehicleInfo.getData()), UpWarn.class), data);
        // This body holds only data type, length and DATA, with no plate and colour in front as
        // vehicleBody writes. The scratch buffer is released after its bytes are copied.
        ByteBuf body = Unpooled.buffer();
        body.writeShort(dataType);//数据类型
        body.writeInt(data.readableBytes());//数据长度
        body.writeBytes(data);
        data.release();
        return body;
    }
}
