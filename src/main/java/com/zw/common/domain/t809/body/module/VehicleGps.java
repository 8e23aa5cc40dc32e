/*
 * One vehicle position, with coordinates as Double degrees. Every numeric field defaults to zero,
 * so an unset value reads as zero rather than null. Only locationTime starts as null.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车辆定位信息
 */
@Data
public class VehicleGps {
    /** 定位时间 yyMMddHHmmss(GMT+8) */
    private String locationTime;
    /** 是否加密 */
    private Integer encrypt = 0;
    /** 经纬度(度) */
    private Double longitude = 0D;
    private Double latitude = 0D;
    /** 卫星速度、行驶记录仪速度(km/h) */
    private Double speed = 0D;
    private Double recordSpeed = 0D;
    /** 总里程(km) */
    private Double mileage = 0D;
    /** 方向(度)、海拔(m) */
    private Integer direction = 0;
    private Integer altitude = 0;
    /** 状态位、报警位 */
    private Long status = 0L;
    private Long alarm = 0L;
}
