/*
 * One second after each run ends, drains the instruction queue and publishes each entry as JSON to
 * the configured instruct topic. The producer is created on the first non-empty batch and reused
 * after that.
 */
package com.zw.common.scheduled;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.queue.KafkaProducerQueue;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时将队列中的指令发送至kafka
 */
@Component
public class KafkaProducerScheduled {

    private static final Logger log = LoggerFactory.getLogger(KafkaProducerScheduled.class);

    @Autowired
    private KafkaConfig kafkaConfig;

    @Autowired
    private KafkaProducerQueue producerQueue;

    private KafkaProducer<String, String> producer;

    @Scheduled(fixedDelay = 1000L)
    public void sendInstruct() {
        List<DeviceInstruct> list = producerQueue.takeAllInstruct();
        if (list.isEmpty()) {
            return;
        }
        // The producer is built only when a batch exists, so no Kafka connection opens while
        // nothing has been queued.
        if (producer == null) {
            Properties props = new Properties();
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaConfig.getBootstrapServers());
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            producer = new KafkaProducer<>(props);
        }
        String topic = kafkaConfig.getProducers().getInstruct();
        for (DeviceInstruct instruct : list) {
            // platformId is the record key, so one platform's instructions hash to the same
            // partition and keep their order. A failed send is only logged, and the drained entry
            // is not put back in the queue.
            producer.send(new ProducerRecord<>(topic, instruct.getPlatformId(), JSON.toJSONString(instruct)), (meta, e) -> {
                if (e != null) {
                    log.error("发送指令至kafka异常:{}", e.getMessage());
                }
            });
        }
        // flush waits until every sent record has completed, so each batch, callbacks included, is
        // finished before the next run starts.
        producer.flush();
    }
}
