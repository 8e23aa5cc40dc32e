/*
 * Adds no behavior: the oil-repair inter-platform exchange body is exactly what EnExchange writes
 * for the same message.
 */
package com.zw.eureka809.protocol.coder.encode.body.oilRepair;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;

/**
 * 油修协议平台间信息交互(0x1300)：2011版结构，加密由消息头标识完成
 */
public class EnUpBaseMsgByOilRepair extends EnExchange {

    public EnUpBaseMsgByOilRepair(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg, t809Manager, t809PlatformParam);
    }
}
