/*
 * One second after each run ends, drains RedisBeanQueue and writes each entry with a plain SET
 * into its own database index.
 */
package com.zw.common.scheduled;

import com.zw.common.domain.RedisBean;
import com.zw.common.redis.RedisBeanQueue;
import com.zw.common.redis.RedisHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时将队列数据写入redis
 */
@Component
public class RedisScheduledService {

    private static final Logger log = LoggerFactory.getLogger(RedisScheduledService.class);

    @Autowired
    private RedisHelper redisHelper;

    @Scheduled(fixedDelay = 1000L)
    public void flushRedisBean() {
        for (RedisBean bean : RedisBeanQueue.takeAll()) {
            try {
                // Entries are written in queue order, so a later value for the same key overwrites
                // an earlier one. A failed write is logged and dropped, and the remaining entries
                // are still written.
                redisHelper.set(bean.getKey(), bean.getValue(), bean.getDbIndex());
            } catch (Exception e) {
                log.error("写入redis异常:{}", bean.getKey(), e);
            }
        }
    }
}
