/*
 * Count notice body with a total and window bounds; all fields are boxed, so unset fields stay
 * null.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 接收定位信息数量通知(0x9101/0x1101)
 */
@Data
public class TotalSendBreak extends T809MsgBody {
    /** 数据总条数 */
    private Integer total;
    /** 开始、结束时间(UTC秒) */
    private Long startTime;
    private Long endTime;
}
