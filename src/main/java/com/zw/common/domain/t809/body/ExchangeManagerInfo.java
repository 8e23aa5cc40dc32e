/*
 * Couples a vehicle body with its latest position, for positions held while the main link was
 * down.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.body.module.VehicleGps;

import lombok.Data;

/**
 * 主链路断开期间车辆最新实时位置(JSON即为T809GpsInfo)
 */
@Data
public class ExchangeManagerInfo extends T809MsgBody {
    private MainVehicleInfo info;
    private VehicleGps gps;
}
