/*
 * Wraps a single VehicleGps as the real-time position body.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 实时位置(0x1202)子业务数据
 */
@Data
public class T809GpsInfo {
    private VehicleGps gps;
}
