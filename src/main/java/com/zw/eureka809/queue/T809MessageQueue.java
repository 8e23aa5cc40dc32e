/*
 * Keeps per-platform in-memory queues of outgoing 809 messages in a static map shared by all
 * threads. sendMsg adds messages, the send worker drains them with poll, and the Kafka side asks
 * isAllowGetKafka or checkQueueOverSize before pulling more. The size limit is enforced only by
 * those callers; the queues themselves are unbounded.
 */
package com.zw.eureka809.queue;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.ExchangeManager;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各平台待发送的809消息队列(内存)
 */
public class T809MessageQueue {

    private static final Logger log = LoggerFactory.getLogger(T809MessageQueue.class);

    /** 每个平台队列上限，超过后暂停获取kafka消息 */
    public static final int QUEUE_MAX_SIZE = 100000;

    /** 平台id:消息队列 */
    private static final Map<String, LinkedBlockingQueue<T809Message>> PLATFORM_QUEUE = new ConcurrentHashMap<>();

    /**
     * 放入平台(消息头platId)队列；主链路断开时的实时位置只保留每车最新一条(ExchangeManager)
     */
    public static void sendMsg(T809Message message) {
        String platformId = message.getMsgHead().getPlatId();
        // Messages with a blank platform id are dropped. When putIfMainDown returns true, the
        // message is not queued here.
        if (StringUtils.isBlank(platformId) || ExchangeManager.putIfMainDown(message)) {
            return;
        }
        // computeIfAbsent creates each platform's queue once, even under concurrent first sends;
        // offer on an unbounded LinkedBlockingQueue always succeeds.
        PLATFORM_QUEUE.computeIfAbsent(platformId, key -> new LinkedBlockingQueue<>()).offer(message);
    }

    /** 取出一条待发送消息，没有时返回null */
    public static T809Message poll(String platformId) {
        LinkedBlockingQueue<T809Message> queue = PLATFORM_QUEUE.get(platformId);
        // An unknown platform yields null, the same as an empty queue, so a draining loop simply
        // stops.
        return Objects.isNull(queue) ? null : queue.poll();
    }

    /** 待发送消息数量 */
    public static int getQueueNewCount(String platformId) {
        LinkedBlockingQueue<T809Message> queue = PLATFORM_QUEUE.get(platformId);
        return Objects.isNull(queue) ? 0 : queue.size();
    }

    /** 清理平台待发送消息 */
    public static void invalidateMessageByPlatformId(String platformId) {
        // Drops the whole queue together with its messages; the next sendMsg for the platform
        // starts a new one.
        PLATFORM_QUEUE.remove(platformId);
    }

    /** 队列未超限时允许获取kafka消息 */
    public static boolean isAllowGetKafka(String platformId) {
        // The comparison is strict, so at exactly 100000 queued messages this turns false and
        // Kafka pulling stops.
        return getQueueNewCount(platformId) < QUEUE_MAX_SIZE;
    }

    /**
     * 队列是否超限
     *
     * @param rate 第几次检测
     */
    public static boolean checkQueueOverSize(String platformId, int centerId, int rate) {
        int count = getQueueNewCount(platformId);
        // Uses the same threshold: 99999 returns false without logging, while 100000 logs the
        // count and the check number and returns true.
        if (count < QUEUE_MAX_SIZE) {
            return false;
        }
        log.info("平台:{}|{},待发送消息{}条超限(第{}次检测)", platformId, centerId, count, rate);
        return true;
    }
}
