/*
 * Accumulates up to five positions for one vehicle into a single 0x1203 resend entry. The count
 * field is kept equal to the list size after every add.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.VehicleGps;

import java.util.ArrayList;

import lombok.Data;

/**
 * 一条车辆定位补传(0x1203)：同一车辆最多5个位置
 */
@Data
public class ReUpGpsInfo {

    /** 每条补传最多位置数 */
    public static final int MAX_GNSS_CNT = 5;

    private String vehicleNo;
    private Integer vehicleColor;
    /**
     * Every instance starts with data type 0x1203.
     */
    private Integer dataType = 0x1203;
    private ReGpsInfo gpsInfoList = new ReGpsInfo();

    public ReUpGpsInfo(MainVehicleInfo vehicleInfo) {
        this.vehicleNo = vehicleInfo.getVehicleNo();
        this.vehicleColor = vehicleInfo.getVehicleColor();
        gpsInfoList.setGnssCnt(0);
        gpsInfoList.setGpsList(new ArrayList<>());
    }

    /**
     * No capacity check happens here, so callers test isFull first; the count is recomputed from
     * the list size rather than incremented.
     */
    public void addGps(VehicleGps gps) {
        gpsInfoList.getGpsList().add(gps);
        gpsInfoList.setGnssCnt(gpsInfoList.getGpsList().size());
    }

    /**
     * True once five positions are held: after the fifth add the count is 5, and 5 >= 5.
     */
    public boolean isFull() {
        return gpsInfoList.getGnssCnt() >= MAX_GNSS_CNT;
    }
}
