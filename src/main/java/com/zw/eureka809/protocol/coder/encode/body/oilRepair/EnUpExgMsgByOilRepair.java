/*
 * Adds no behavior: the oil-repair vehicle dynamic exchange body is exactly what EnMainVehicleInfo
 * writes for the same message.
 */
package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;

/**
 * 油修协议车辆动态信息交换(0x1200)：2011版结构，加密由消息头标识完成
 */
public class EnUpExgMsgByOilRepair extends EnMainVehicleInfo {

    public EnUpExgMsgByOilRepair(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }
}
