/*
 * While a platform's main link is down, keeps only the newest real-time position per vehicle
 * instead of letting each one queue for sending. putIfMainDown passes only 0x1200 messages
 * carrying 0x1202 data. It checks link state through the statically held ChannelManager and stores
 * the position keyed by plate and colour. The map is static, so every instance, and the methods
 * that report, expose and clear pending positions, share it.
 */
package com.zw.eureka809.manager;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.eureka809.domain.ChannelInfo;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 主链路断开期间每辆车最新的实时位置(0x1200/0x1202)，登录成功后补发
 */
@Component
public class ExchangeManager {

    /** 车牌号_颜色:最新位置 */
    private static final Map<String, ExchangeManagerInfo> INFO_MAP = new ConcurrentHashMap<>();

    /**
     * putIfMainDown is static and reaches the manager through this field, so Spring must inject it
     * through the setter before the first call.
     */
    private static ChannelManager channelManager;

    @Autowired
    public void setChannelManager(ChannelManager channelManager) {
        ExchangeManager.channelManager = channelManager;
    }

    public boolean isActive() {
        return !INFO_MAP.isEmpty();
    }

    /**
     * Returns the live map itself, so changes made through it change what is pending.
     */
    public Map<String, ExchangeManagerInfo> getInfoMap() {
        return INFO_MAP;
    }

    public void clear() {
        INFO_MAP.clear();
    }

    /**
     * 主链路断开时保存实时位置(只保留最新一条)
     *
     * @return true 已保存，不再放入发送队列
     */
    public static boolean putIfMainDown(T809Message message) {
        // The cheap checks run first, so only 0x1200 messages for a down link reach the JSON
        // conversion.
        if (!Objects.equals(message.getMsgHead().getMsgID(), 0x1200) || !isMainDown(message.getMsgHead().getPlatId())) {
            return false;
        }
        // The body is round-tripped through JSON so whatever object type it holds maps onto
        // MainVehicleInfo.
        MainVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), MainVehicleInfo.class);
        if (!Objects.equals(vehicleInfo.getDataType(), 0x1202)) {
            return false;
        }
        T809GpsInfo gpsInfo = JSON.parseObject(JSON.toJSONString(vehicleInfo.getData()), T809GpsInfo.class);
        if (Objects.isNull(gpsInfo) || Objects.isNull(gpsInfo.getGps())) {
            return false;
        }
        ExchangeManagerInfo info = new ExchangeManagerInfo();
        info.setInfo(vehicleInfo);
        info.setGps(gpsInfo.getGps());
        // A later position for the same vehicle replaces the earlier one: two updates for plate A
        // with colour 2 leave one entry under A_2.
        INFO_MAP.put(vehicleInfo.getVehicleNo() + "_" + vehicleInfo.getVehicleColor(), info);
        return true;
    }

    /** 主链路不存在、已断开或正在关闭 */
    private static boolean isMainDown(String platformId) {
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        // The checks short-circuit in order, so a missing info or channel is caught before the
        // channel is queried. A positive close type counts as down even while the socket is still
        // active.
        return Objects.isNull(info) || Objects.isNull(info.getChannel()) || !info.getChannel().isActive() || info.getCloseType() > 0;
    }
}
