/*
 * Holds the slave-prefixed properties, which Spring sets through the Lombok-generated setters.
 */
package com.zw.eureka809.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 从链路服务配置(登录时上报给上级平台的 DOWN_LINK_IP/PORT)
 */
@Data
@Component
@ConfigurationProperties(prefix = "slave")
public class SlaveConfig {
    /**
     * Host value reported to superior platforms; the slave servers bind by port only.
     */
    private String host;
    /** 2011版协议从链路端口 */
    private Integer port2013;
    /** 2019版协议从链路端口 */
    private Integer port2019;
}
