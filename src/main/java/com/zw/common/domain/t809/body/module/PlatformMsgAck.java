/*
 * Answer to a platform check or message: object type and id, responder and phone number, info id
 * and content.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台查岗应答(0x1301)与平台间报文应答(0x1302)
 */
@Data
public class PlatformMsgAck {
    private Integer objectType;
    private String responder;
    private String responderTel;
    private String objectId;
    private Integer infoId;
    private String infoContent;
}
