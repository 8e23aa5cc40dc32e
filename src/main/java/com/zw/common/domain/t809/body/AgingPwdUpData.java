/*
 * Time-limited password report body. dataType defaults to 0x1701, so a 0x1700 message needs
 * dataType set explicitly.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 上报时效口令(0x1700/0x1701)
 */
@Data
public class AgingPwdUpData extends T809MsgBody {
    private Integer dataType = 0x1701;
    /** 平台唯一编码(11位) */
    private String platformId;
    private String authorizeCode1;
    private String authorizeCode2;
}
