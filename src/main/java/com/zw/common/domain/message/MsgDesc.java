/*
 * Holds the monitor id, the platform id, the message id and the send type of a message.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * 消息描述
 */
@Data
public class MsgDesc {
    private String monitorId;
    private String t809PlatId;
    private Integer sendType;
    private Integer msgID;
}
