/*
 * Pairs a header with a body typed as Object, so the body can hold either the raw JSON object or a
 * decoded T809MsgBody subclass.
 */
package com.zw.common.domain.t809;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * JT/T 809 消息：消息头 + 消息体(kafka中为JSON对象，解码后为T809MsgBody)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class T809Message implements Serializable {
    private T809MsgHead msgHead;
    private Object msgBody;
}
