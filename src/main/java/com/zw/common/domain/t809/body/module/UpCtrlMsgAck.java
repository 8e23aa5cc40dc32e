/*
 * Vehicle supervision answer that pairs a message id with its result.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆监管应答(0x1501/0x1503/0x1505)
 */
@Data
public class UpCtrlMsgAck {
    private Integer msgId;
    private Integer result;
}
