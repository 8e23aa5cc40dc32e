/*
 * Consumes one platform's Kafka topic, named from the configured platform-message prefix plus "-"
 * plus plateId, and passes each parsed Message to PlatformMessageHandle. The loop runs while
 * PublicVariable still lists plateId. Each pass records the poll time, polls for 50 ms and commits
 * synchronously. The T809 send status is closed after a run of empty polls, when the queue check
 * reports overflow, and when the loop ends. The consumer is created and closed inside run, so only
 * this thread uses it.
 */
package com.zw.eureka809.kafka;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.message.Message;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消费线程
 */
public class ConsumerThread implements Runnable{

    /**
     * Left null until run creates it.
     */
    private KafkaConsumer<String, String> kafkaConsumer;
    private Logger logger = LoggerFactory.getLogger(ConsumerThread.class);
    private PlatformMessageHandle handle;
    private Properties properties;
    private String topicName;
    private String plateId;
    private String runnableName;
    //构造方法
    public ConsumerThread(KafkaConfig kafkaConfig, String plateId, PlatformMessageHandle handle, String runnableName){
        this.plateId = plateId;
        this.handle = handle;
        topicName = kafkaConfig.getConsumers().getPlatformMessage() + "-" + plateId;
        // The property set is built from a string derived from the topic name, so it differs for
        // each platform.
        properties = kafkaConfig.buildKafkaProperty("paas_cloud_f3_" + topicName);
        this.runnableName = runnableName;
    }

    @Override
    public void run() {
        // The working flag is set before subscribing, so the platform is marked active while the
        // consumer connects.
        PublicVariable.setGetkafkaStatusWorking(plateId);
        kafkaConsumer = new KafkaConsumer<String, String>(properties);
        kafkaConsumer.subscribe(Arrays.asList(topicName));
        Integer centerId = 0;
        Integer pullCount = 0;
        Long pullLocalCount = 0L;
        Integer pagePullCount = 0;
        logger.info("线程:{} 开始消费:{}", runnableName, topicName);
        // Removing plateId from PublicVariable ends the thread only after the current pass
        // finishes, which may include a 3 s sleep.
        while (PublicVariable.isExistByPlatformId(plateId)) {
            try {
                Long lastTime = SystemTimeClock.nowSecondTimestamp();
                PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put(plateId, lastTime);
                ConsumerRecords<String, String> consumerRecords = kafkaConsumer.poll(50);
                // Offsets are committed right after the poll and before any record is handled, so
                // a record whose handling fails is not redelivered.
                kafkaConsumer.commitSync();
                if (consumerRecords.isEmpty()) {
                    // pullCount counts consecutive empty polls. From the 11th onward, each one
                    // closes the send status; 11 × (50 ms + 3 s) gives roughly 33.5 s of silence.
                    ++pullCount;
                    if (pullCount > 10) {
                        PublicVariable.closeT809SendStatus(plateId);
                    }
                    TimeUnit.SECONDS.sleep(3);
                } else {
                    pullCount = 0;
                    for (ConsumerRecord<String, String> record : consumerRecords) {
                        try {
                            pullLocalCount++;
                            logger.info("{}-接收Kafka消息:{}", topicName, record.value());
                            // Blank values and the literal text "null" are logged and skipped.
                            if (!StringUtils.isEmpty(record.value()) && !"null".equals(record.value())) {
                                Message message = JSON.parseObject(record.value(), Message.class);
                                // Records missing data or desc are skipped without a log.
                                if (Objects.isNull(message) || Objects.isNull(message.getData()) || Objects.isNull(message.getDesc())) {
                                    continue;
                                } else {
                                    handle.handle(message);
                                }
                            } else {
                                logger.info("接收空消息异常，不处理");
                            }
                        }catch (Exception e){
                            // The per-record catch keeps one failing record from aborting the rest
                            // of the batch.
                            logger.error("[{}-{}]kafka-809转发消息异常:{}", topicName, centerId,e.getMessage(), e);
                        }finally {
                            // Counts every record reached, including skipped and failed ones.
                            pagePullCount++;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("[{}]kafka获取消息数据异常:{}", topicName, e.getMessage(), e);
            } finally {
                // Once more than 1000 records have been counted, every pass runs the queue check
                // with centerId 0, which can block that pass for up to about 20.7 s.
                if (pagePullCount > 1000 && checkStopGetMessage(plateId,centerId)){
                    PublicVariable.closeT809SendStatus(plateId);
                }
            }
        }
        //退出轮询后关闭809发送状态
        PublicVariable.closeT809SendStatus(plateId);
        kafkaConsumer.close();
        logger.info("线程:[{}]结束消费:{},当次共获取条[{}]数据",runnableName,topicName,pullLocalCount);
    }

    /**
     * Returns true only if checkQueueOverSize reports true for every rate from 0 to 5. The first
     * false returns false at once. Between checks it waits 200 ms, then 500 ms, then 5 s each
     * time, so four 5 s waits plus 0.7 s adds up to 20.7 s. An exception leaves the flag as it
     * was.
     */
    private boolean checkStopGetMessage(String plateId,int msgGnsscenterId){
        boolean flag = true;
        try{
            int rate = 0;
            while (rate <= 5){
                if (!T809MessageQueue.checkQueueOverSize(plateId,msgGnsscenterId,rate)){
                    flag = false;
                    break;
                }
                switch (rate){
                    case 0 :
                        TimeUnit.MILLISECONDS.sleep(200);
                        break;
                    case 1 :
                        TimeUnit.MILLISECONDS.sleep(500);
                        break;
                    default :
                        TimeUnit.SECONDS.sleep(5);
                        break;
                }
                rate ++;
            }
        }catch (Exception e){}
        return flag;
    }
}
