/*
 * Static unbounded buffer shared by the whole JVM: producers call putRedisBean, and
 * RedisScheduledService drains everything on each run.
 */
package com.zw.common.redis;

import com.zw.common.domain.RedisBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 待写入redis的队列，由RedisScheduledService定时写入
 */
public class RedisBeanQueue {

    private static final LinkedBlockingQueue<RedisBean> QUEUE = new LinkedBlockingQueue<>();

    public static void putRedisBean(RedisBean bean) {
        QUEUE.offer(bean);
    }

    /** 取出全部待写入数据 */
    public static List<RedisBean> takeAll() {
        List<RedisBean> list = new ArrayList<>();
        // An empty queue gives an empty list, never null.
        QUEUE.drainTo(list);
        return list;
    }
}
