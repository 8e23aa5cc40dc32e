package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆定位信息
 */
@Data
public class VehicleGps {
    /** 定位时间 yyMMddHHmmss(GMT+8) */
    private String locationTime;
}
