/*
 * Sub-type, declared length and the requested start and end times of a link management request.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 2019 平台链路管理请求(0x9102)
 */
@Data
public class DownManageMsgReq extends T809MsgBody {
    private Integer dataType;
    private Integer dataLength;
    private Long startTime;
    private Long endTime;
}
