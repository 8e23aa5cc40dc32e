/*
 * Holds process-wide state shared by static access: a private map of fetcher status per platform,
 * plus public maps for last fetch times and message serial numbers. Status is set to 1 by
 * addGetkafkaStatusWork and to 2 by setGetkafkaStatusWorking. closeT809SendStatus removes the
 * entry, which makes isExistByPlatformId return false.
 */
package com.zw.eureka809.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PublicVariable {

    public final static String DEFAULT_BRANCH_IP = "0.0.0.0";
    /** kafka获取器的运行状态；1为待机，2为工作中 **/
    private final static Map<String, Integer> GET_KAFKA_STATUS_CACHE = new ConcurrentHashMap<>();

    public static Map<String, Long> GET_KAFKA_LAST_TIME_CACHE = new ConcurrentHashMap<>();

    public static Map<String, String> T809_MSGSN_QUEUE = new ConcurrentHashMap<>();

    public final static Integer CHECK_T809_GPS_TIME = 7200000;

    /**
     * 关闭平台的809发送状态；直接删除即可
     *
     * @param platformId 平台ID
     */
    public static void closeT809SendStatus(String platformId) {
        GET_KAFKA_STATUS_CACHE.remove(platformId);
    }

    /**
     * Overwrites any status, including 1, with no check that the platform was added first.
     */
    public static void setGetkafkaStatusWorking(String platformId) {
        GET_KAFKA_STATUS_CACHE.put(platformId, 2);
    }

    /**
     * 添加可用的平台获取器
     *
     * @param platformId 平台ID
     */
    public static void addGetkafkaStatusWork(String platformId) {
        GET_KAFKA_STATUS_CACHE.put(platformId, 1);
    }

    /**
     * 根据平台ID判断获取器状态是否存在
     *
     * @param platformId 平台ID
     * @return
     */
    public static boolean isExistByPlatformId(String platformId) {
        return GET_KAFKA_STATUS_CACHE.containsKey(platformId);
    }
}
