/*
 * Requested window for a position exchange, with start and end as Long seconds.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆定位信息交换申请(0x1207/0x1209)，UTC秒
 */
@Data
public class ExchangeVehicleReq {
    private Long startTime;
    private Long endTime;
}
