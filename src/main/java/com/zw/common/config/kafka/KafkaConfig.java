/*
 * Binds the settings under the kafka prefix into a broker address, a consumer topic prefix and a
 * producer topic, and builds consumer settings from them on request. Each call to
 * buildKafkaProperty returns a new Properties object for the given group, with string keys and
 * values.
 */
package com.zw.common.config.kafka;

import java.util.Properties;

import lombok.Data;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * kafka配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "kafka")
public class KafkaConfig {

    private String bootstrapServers;

    private Consumers consumers = new Consumers();

    private Producers producers = new Producers();

    @Data
    public static class Consumers {
        /** 平台消息主题前缀，实际主题为: 前缀-平台id */
        private String platformMessage;
    }

    @Data
    public static class Producers {
        /** 交互指令主题 */
        private String instruct;
    }

    /** 消费者配置：手动提交，从最早位置消费 */
    public Properties buildKafkaProperty(String group) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        // With auto-commit off, offsets move only when the consumer commits them. With earliest, a
        // group that has no committed offset starts from the oldest record.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        return props;
    }
}
