/*
 * Groups positions that need resending, per platform and vehicle, into ReUpGpsInfo batches of up
 * to five, kept in insertion order. It also records when each platform last received one.
 * addGpsInfo and clear are synchronized on the manager, so a platform's batches are never removed
 * while being added to. getReInfo hands out the live inner map.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.domain.ReUpGpsInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 早于主链路登录成功时间的定位，按车辆每5个一组缓存为0x1203补传
 */
@Component
public class ReUpGpsInfoManager {

    /** 平台id:(车牌号_颜色_序号:补传数据)，只在锁内修改，clear移出后由调用方读取 */
    private final Map<String, Map<String, ReUpGpsInfo>> reInfoMap = new ConcurrentHashMap<>();

    /** 平台id:最后一次添加时间(秒) */
    private final Map<String, Long> lastTimeMap = new ConcurrentHashMap<>();

    public synchronized void addGpsInfo(MainVehicleInfo vehicleInfo, String platformId, MsgUtil msgUtil, Integer protocolType) {
        T809GpsInfo gpsInfo = JSON.parseObject(JSON.toJSONString(vehicleInfo.getData()), T809GpsInfo.class);
        // The inner LinkedHashMap keeps insertion order but is not thread-safe itself, so every
        // write must stay inside the synchronized methods.
        Map<String, ReUpGpsInfo> infoMap = reInfoMap.computeIfAbsent(platformId, key -> new LinkedHashMap<>());
        String vehicleKey = vehicleInfo.getVehicleNo() + "_" + vehicleInfo.getVehicleColor() + "_";
        // 找到该车未满5个位置的一组
        int index = 0;
        // Indexes are probed upward past full batches. If _0 and _1 are full and _2 holds three
        // positions, the new position goes to _2; if _2 does not exist yet, a new batch is created
        // there.
        while (infoMap.containsKey(vehicleKey + index) && infoMap.get(vehicleKey + index).isFull()) {
            index++;
        }
        infoMap.computeIfAbsent(vehicleKey + index, key -> new ReUpGpsInfo(vehicleInfo)).addGps(gpsInfo.getGps());
        // The timestamp is kept per platform, not per vehicle.
        lastTimeMap.put(platformId, SystemTimeClock.nowSecondTimestamp());
    }

    public long getLastTimeByPlateId(String platformId) {
        // Returns 0 when nothing was ever added for this platform.
        return lastTimeMap.getOrDefault(platformId, 0L);
    }

    public Map<String, ReUpGpsInfo> getReInfo(String platformId) {
        // Returns null before the first add for the platform, or after clear.
        return reInfoMap.get(platformId);
    }

    public synchronized void clear(String platformId) {
        // Drops all batches but keeps the last-add time.
        reInfoMap.remove(platformId);
    }
}
