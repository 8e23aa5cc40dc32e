/*
 * Alarm fields shared by several alarm messages: source, type, times, vehicle, platform, info,
 * result, driver, level and position. Longitude, latitude and speeds are Integers here, unlike the
 * Double degrees used in VehicleGps.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 报警信息(0x1402/0x1403/0x1405/0x1410)
 */
@Data
public class UpWarn {
    private Integer warnSrc;
    private Integer warnType;
    private Long warnTime;
    private Long startTime;
    private Long endTime;
    private String vehicleNo;
    private Integer vehicleColor;
    private String platformId;
    private Long drvLineId;
    private Integer infoId;
    private String infoContent;
    private Integer result;
    private String driver;
    private String driverNo;
    private Integer level;
    private Integer lon;
    private Integer lat;
    private Integer altitude;
    private Integer vec1;
    private Integer vec2;
    private Integer status;
    private Integer direction;
}
