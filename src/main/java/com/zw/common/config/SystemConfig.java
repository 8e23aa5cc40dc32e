package com.zw.common.config;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 系统配置
 */
@Getter
@Component
public class SystemConfig {

    /** 是否缓存809下发消息原始数据 */
    @Value("${storage809Cache:false}")
    private boolean storage809Cache;
}
