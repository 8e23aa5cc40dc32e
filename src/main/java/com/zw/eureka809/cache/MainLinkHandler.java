/*
 * Reacts to main link events for a platform by delegating to T809Manager and its channel manager.
 * It registers a new channel, tears the link down on failure, and invalidates the tracked channel
 * when it drops. The close type stored in the channel info tells deliberate closes from unexpected
 * ones. A channel already closed on purpose is therefore ignored when its inactive event arrives.
 */
package com.zw.eureka809.cache;

import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 主链路状态处理
 */
@Component
public class MainLinkHandler {

    private static final Logger log = LoggerFactory.getLogger(MainLinkHandler.class);

    @Autowired
    private T809Manager t809Manager;

    /**
     * 主链路失败：断开主链路并记录状态。状态2-5不再重连(isAllowMainLink)，其他状态由定时任务重连
     *
     * @param platformId 平台id
     * @param status     主链路状态
     */
    public void mainFailStatus(String platformId, int status) {
        // 关闭类型3(程序内部关闭)：通道断开时不再按异常断开处理
        t809Manager.getChannelManager().invalidateMainChannel(platformId, 3);
        t809Manager.updateMainStatus(platformId, status, true);
        log.error("平台:{},主链路断开,状态:{}", platformId, status);
    }

    /**
     * 主链路连接建立，登记通道
     */
    public boolean mainLinkActive(String platformId, Channel channel) {
        // Returns whatever T809Manager reports for registering the channel.
        return t809Manager.updateMainChannel(platformId, channel);
    }

    /**
     * 主链路通道断开：非主动关闭(关闭类型为0)的当前通道作废，定时任务可重连
     */
    public void mainLinkInactive(String platformId, Channel channel) {
        ChannelInfo info = t809Manager.getChannelManager().getMainChannelInfo(platformId);
        // 平台已停用、通道已被新连接替换或已主动关闭，不处理
        if (Objects.isNull(info) || info.getChannel() != channel || info.getCloseType() > 0) {
            return;
        }
        // Close type 9 marks an unexpected drop. Because it is positive, a repeated inactive event
        // for the same channel fails the check above and returns early.
        t809Manager.getChannelManager().invalidateMainChannel(platformId, 9);
    }
}
