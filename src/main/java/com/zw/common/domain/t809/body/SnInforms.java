/*
 * Extends T809MsgBody, but here it appears as an item in the list of ManageMsgSnInform.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 消息序列号通知项：数据类型、最后序列号、时间(UTC秒)
 */
@Data
public class SnInforms extends T809MsgBody {
    private Integer dataType;
    private Integer msgSn;
    private Long time;
}
