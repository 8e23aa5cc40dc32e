/*
 * A Spring component that keeps, per platform, the last message serial number for each 809
 * sub-business data type in static maps, mirrors each update to Redis through RedisBeanQueue, and
 * counts position packets per day. getDataTypeMaxMsgSn hands out the next serial from memory, else
 * from Redis, else 0, and stores it back through setDataTypeMsgSn. getMsgSnsByplateId loads Redis
 * values into memory and keeps the higher of the two. The maps are static, so every instance
 * shares them.
 */
package com.zw.eureka809.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.config.SystemConfig;
import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.SystemTimeClock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemCache {

    private static final Logger logger = LoggerFactory.getLogger(SystemCache.class);

    @Autowired
    private RedisHelper redisHelper;

    @Autowired
    private SystemConfig systemConfig;

    /**
     * Each value holds beginTime in seconds, count and plateId; initLoncationCount also adds
     * lastTime.
     */
    public static Map<String, JSONObject> LONCATION_COUNT_MAP = new ConcurrentHashMap<>();

    /**
     * 记录809协议数据子业务类型的最大消息编号；用于下发809协议消息使用 key:plateId，内层key:dataType
     **/
    public static Map<String, Map<Integer, JSONObject>> T809_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

    /**
     * Keyed "plateId_dataType_msgSn" to stored message bytes.
     */
    public static Map<String, byte[]> PLATE_DATA_TYPE_MSG_SN_MAP = new ConcurrentHashMap<>();

    public byte[] getPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn) {
        String key = plateId + "_" + dataType + "_" + msgSn;
        return PLATE_DATA_TYPE_MSG_SN_MAP.get(key);
    }

    public void setPlateDataTypeMsgSn(String plateId, Integer dataType, Integer msgSn, byte[] bytes) {
        String key = plateId + "_" + dataType + "_" + msgSn;
        // With storage off the bytes are dropped, so getPlateDataTypeMsgSn returns null for that
        // key.
        if (systemConfig.isStorage809Cache()) {
            PLATE_DATA_TYPE_MSG_SN_MAP.put(key, bytes);
        }
    }

    /**
     * 设置子业务类型消息编号消息编号；用于下发平台消息时赋值最大的
     *
     * @param plateId 车牌号颜色
     * @param dataType 子业务类型
     * @param msgSn 消息编号
     */
    public void setDataTypeMsgSn(String plateId, int dataType, Integer msgSn, Long time) {
        // A null time stores nothing, neither in memory nor in Redis.
        if (null == time) {
            logger.info("{}设置子业务类型:{};消息编号：{}；失败，未设置系统时间", plateId, dataType, msgSn);
            return;
        }

        Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
        if (msgSnMap == null) {
            // A new inner map is only attached to the outer map by the put after the entry is
            // added.
            msgSnMap = new ConcurrentHashMap<>(80);
        }
        JSONObject json = new JSONObject();
        json.put("dataType", dataType);
        json.put("plateId", plateId);
        json.put("msgSn", msgSn);
        json.put("time", time);
        if (null == time) {
            logger.info("设置子业务类型消息编号:{}", String.format("0x%04X", dataType));
            return;
        }

        msgSnMap.put(dataType, json); // 存MsgSn
        T809_DATA_TYPE_MSG_SN_MAP.put(plateId, msgSnMap);
        String redisKey = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType);

        // The same JSON written to memory is handed to RedisBeanQueue under a key built from
        // plateId and dataType, which getDataTypeMaxMsgSn and getMsgSnsByplateId read back.
        RedisBeanQueue.putRedisBean(new RedisBean(redisKey, json.toJSONString(), 5));
    }

    /**
     * 获取某子业务类型最大的Msgsn
     *
     * @param plateId 车牌号颜色
     * @param dataType 子业务类型
     */
    public synchronized Integer getDataTypeMaxMsgSn(String plateId, int dataType, Long time) {
        Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
        Integer msgSn = 0;
        if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
            msgSn = msgSnMap.get(dataType).getInteger("msgSn");
            // Wraps to 0 instead of overflowing past Integer.MAX_VALUE.
            if (msgSn >= Integer.MAX_VALUE) {
                msgSn = 0;
                setDataTypeMsgSn(plateId, dataType, msgSn, time);
                return msgSn;
            }
            // Example: a stored 41 returns 42 and stores 42 as the new last value.
            msgSn = msgSn + 1;
            setDataTypeMsgSn(plateId, dataType, msgSn, time);
            return msgSn;
        }

        // On a memory miss Redis is read; if nothing is there, 0 is stored and returned, so a new
        // platform and type pair starts at 0.
        String redisStr = redisHelper.get(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, dataType), 5);
        if (StringUtils.isBlank(redisStr)) {
            setDataTypeMsgSn(plateId, dataType, msgSn, time);
            return msgSn;
        }
        JSONObject jsonObject = JSON.parseObject(redisStr);
        // Redis holds MAX_VALUE: wraps to 0 as the in-memory branch does.
        msgSn = jsonObject.getInteger("msgSn");
        msgSn = msgSn >= Integer.MAX_VALUE ? 0 : msgSn + 1;

        setDataTypeMsgSn(plateId, dataType, msgSn, time);
        return msgSn;
    }

    /**
     * 获取某子业务类型最大的Msgsn
     *
     * @param plateId 车牌号颜色
     * @param dataType 子业务类型
     */
    public JSONObject getDataTypeMaxMsgSnNotSet(String plateId, int dataType) {
        // Returns the cached JSON object itself, so changing it changes the cache; nothing is
        // written.
        Map<Integer, JSONObject> msgSnMap = T809_DATA_TYPE_MSG_SN_MAP.get(plateId);
        if (msgSnMap != null && msgSnMap.containsKey(dataType)) {
            return msgSnMap.get(dataType);
        }
        return null;
    }

    /**
     * 添加位置信息包数量记录
     
     */
    public static void addLoncationCount(String plateId) {
        JSONObject json = LONCATION_COUNT_MAP.get(plateId);
        // Seconds, to match what DateTimeUtil.isToday is given below.
        Long nowTime = System.currentTimeMillis() / 1000;
        if (json == null) {
            json = new JSONObject();
            json.put("beginTime", nowTime);
            json.put("count", 0);
        }

        // A count begun on an earlier day starts again from now.
        if (!DateTimeUtil.isToday(json.getLong("beginTime"))) {
            json.put("beginTime", nowTime);
            json.put("count", 0);
        }

        Integer count = json.getIntValue("count");
        // At Integer.MAX_VALUE the count restarts, so the stored value becomes 1.
        if (count >= Integer.MAX_VALUE) {
            count = 0;
        }

        json.put("count", count + 1);
        json.put("plateId", plateId);

        LONCATION_COUNT_MAP.put(plateId, json);
    }

    /**
     * 初始化位置信息包数量记录
     
     */
    public static void initLoncationCount(String plateId) {
        // Unlike addLoncationCount, there is no day reset and count is left as is; only lastTime
        // and plateId are refreshed.
        JSONObject json = LONCATION_COUNT_MAP.get(plateId);
        if (json == null) {
            json = new JSONObject();
            json.put("beginTime", SystemTimeClock.nowSecondTimestamp());
            json.put("count", 0);
        }

        json.put("lastTime", SystemTimeClock.nowSecondTimestamp());
        json.put("plateId", plateId);

        LONCATION_COUNT_MAP.put(plateId, json);
    }

    public void getMsgSnsByplateId(String plateId) {
        // 获取单个平台的消息编号缓存键
        Set<String> keys =
                redisHelper.scanKeys(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN_ALL, plateId), 255, 5);
        // No Redis keys for the platform leaves memory unchanged.
        if (null == keys || keys.size() == 0) {
            return;
        }
        // These three data types are left out of the preload, so their serials are only fetched
        // from Redis on a memory miss in getDataTypeMaxMsgSn.
        keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1402));
        keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1403));
        keys.remove(String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, plateId, 0x1202));

        List<String> list = redisHelper.getList(keys, 5);
        JSONObject json = null;
        JSONObject oldMsgSn = null;
        for (String str : list) {
            json = JSONObject.parseObject(str);
            oldMsgSn = getDataTypeMaxMsgSnNotSet(plateId, json.getInteger("dataType"));
            // Redis wins when memory has no entry or holds a value no higher: memory 10 and Redis
            // 12 gives 12, while memory 15 keeps 15. Each accepted value is queued back to Redis,
            // and one with a null time is skipped.
            if (oldMsgSn == null
                    || oldMsgSn.getInteger("msgSn").intValue() <= json.getInteger("msgSn").intValue()) {
                setDataTypeMsgSn(plateId, json.getInteger("dataType"), json.getInteger("msgSn"), json.getLong("time"));
            }

        }
    }

}
