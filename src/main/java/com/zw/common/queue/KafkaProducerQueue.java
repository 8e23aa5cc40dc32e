/*
 * Unbounded in-memory buffer: callers add instruction logs, and KafkaProducerScheduled drains them
 * in batches.
 */
package com.zw.common.queue;

import com.zw.common.domain.instruct.DeviceInstruct;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * 待发送至kafka的指令队列，由KafkaProducerScheduled定时发送
 */
@Component
public class KafkaProducerQueue {

    private final LinkedBlockingQueue<DeviceInstruct> instructQueue = new LinkedBlockingQueue<>();

    public void sendToInstruct(DeviceInstruct instruct) {
        // The queue has no capacity limit, so offer always accepts; a null instruct throws
        // NullPointerException.
        instructQueue.offer(instruct);
    }

    /** 取出全部待发送指令 */
    public List<DeviceInstruct> takeAllInstruct() {
        List<DeviceInstruct> list = new ArrayList<>();
        // drainTo moves whatever is queued at that moment; entries added during the call wait for
        // the next batch.
        instructQueue.drainTo(list);
        return list;
    }
}
