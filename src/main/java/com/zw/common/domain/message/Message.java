/*
 * Pairs a routing description with a data payload of any type.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * 平台间传递的消息：描述 + 数据
 */
@Data
public class Message {
    private MsgDesc desc;
    private Object data;
}
