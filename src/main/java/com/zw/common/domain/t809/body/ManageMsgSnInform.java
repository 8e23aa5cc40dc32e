/*
 * Sequence number notice: a declared sub-type and length, a series total and a list of SnInforms
 * entries.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import java.util.List;

import lombok.Data;

/**
 * 平台间消息序列号通知(0x1103/0x9103)
 */
@Data
public class ManageMsgSnInform extends T809MsgBody {
    private Integer dateType;
    private Integer dataLength;
    private Integer seriesTotal;
    private List<SnInforms> informsList;
}
