/*
 * Pairs a header that carries only a message id with a body of any type.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808Message {
    private T808MsgHead msgHead;
    private Object msgBody;
}
