package com.zw.eureka809.fegin;

import com.zw.common.domain.message.Message;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 平台后台服务
 */
@FeignClient(name = "platform-backend", url = "${platform.url}")
public interface FeginClient {

    /** 发送消息至平台 */
    @PostMapping(value = "/message", consumes = "application/json")
    void sendMessage(@RequestBody Message message);
}
