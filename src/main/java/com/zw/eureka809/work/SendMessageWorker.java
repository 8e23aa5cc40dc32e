/*
 * Drains one platform's queue onto its main link while T809Manager reports that the main channel
 * can take messages, counting what it sends. The finally block always calls invalidateReissueWork
 * to release the platform's reissue slot, even after an exception. It then logs how many messages
 * were sent and how many remain.
 */
package com.zw.eureka809.work;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 补发队列消息：主链路可发送时把平台队列发往主链路，结束后释放补发锁
 */
public class SendMessageWorker implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SendMessageWorker.class);

    private final T809Manager t809Manager;

    private final String platformId;

    private final String runnableName;

    public SendMessageWorker(T809Manager t809Manager, String platformId, String runnableName) {
        this.t809Manager = t809Manager;
        this.platformId = platformId;
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        int count = 0;
        try {
            // 链路不可写(拥堵)或队列为空时停止
            while (t809Manager.isSendMessageToMainChannel(platformId)) {
                // An empty or removed queue returns null and ends the run.
                T809Message message = T809MessageQueue.poll(platformId);
                if (Objects.isNull(message)) {
                    break;
                }
                t809Manager.sendMessageToMainChannel(message, platformId);
                count++;
            }
        } catch (Exception ex) {
            // An exception ends this run; messages still queued wait for the next worker.
            log.error("线程:{} 补发消息异常:{}", runnableName, ex.getMessage(), ex);
        } finally {
            // This must stay in finally; otherwise a failed run would keep the slot taken and no
            // later worker would drain the platform.
            t809Manager.invalidateReissueWork(platformId);
            log.info("线程:{} 结束,补发消息:{}条,剩余:{}条", runnableName, count, T809MessageQueue.getQueueNewCount(platformId));
        }
    }
}
