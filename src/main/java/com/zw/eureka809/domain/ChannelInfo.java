/*
 * Holds the state of one platform's T809 main link: its identity, Netty channel, verify code,
 * close status and timestamps. Lombok @Data generates the accessors; PlatformMessageHandle reads
 * successTime through them.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.channel.Channel;
import lombok.Data;

@Data
public class ChannelInfo {
    /**
     * 平台ID
     */
    private String platformId;

    /**
     * 平台centerId
     */
    private int centerId;
    /**
     * 断开链路类型，0为未断开
     */
    private int closeType;

    /**
     * 断开链路时间
     */
    private long closeTime;

    /**
     * 链路channel对象
     */
    private Channel channel;

    /**
     * 登录成功后上级下发的验证码
     */
    private Integer verifyCode;

    /**
     * 链路连接开始时间
     */
    private Long linkTime = 0L;

    /**
     * 最后发送消息时间
     */
    private Long lastSendTime = 0L;

    /**
     * T809链路成功时间
     */
    private Long successTime = 0L;

    /**
     * Takes the platform id and centerId from the parameter, sets closeType 0 (not closed) and a
     * zero verify code, and leaves channel and closeTime at their defaults.
     */
    public ChannelInfo(T809PlatformParam info) {
        super();
        this.platformId = info.getId();
        this.centerId = info.getCenterId();
        this.closeType = 0;
        this.verifyCode = 0;
    }
}
