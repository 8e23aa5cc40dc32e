/*
 * Header holding only the message id, as an Integer that may be null.
 */
package com.zw.common.domain.t808;

import lombok.Data;

@Data
public class T808MsgHead {
    private Integer msgID;
}
