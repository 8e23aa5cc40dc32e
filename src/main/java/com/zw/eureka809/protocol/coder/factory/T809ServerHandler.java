/*
 * Handles inbound slave-link connections. Decoded messages go to T809ServerMessageHandler, and
 * idle events are only logged. On disconnect the platform ID is looked up by the remote address
 * string. That platform's registered branch channel is invalidated only if it is this same
 * channel. The check and the invalidation both run under T809SlaveLinkMessageHandle.BRANCH_LOCK.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从链路服务端处理：消息交给T809ServerMessageHandler，断开时注销对应平台的从链路
 */
public class T809ServerHandler extends SimpleChannelInboundHandler<T809Message> {

    private static final Logger log = LoggerFactory.getLogger(T809ServerHandler.class);

    private final T809ServerMessageHandler serverMessageHandler;

    private final T809Manager t809Manager;

    public T809ServerHandler(T809ServerMessageHandler serverMessageHandler, T809Manager t809Manager) {
        this.serverMessageHandler = serverMessageHandler;
        this.t809Manager = t809Manager;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        log.info("从链路连接:{}", ctx.channel().remoteAddress());
        super.channelActive(ctx);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T809Message msg) {
        serverMessageHandler.handle(ctx, msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // 从链路由上级平台发起连接保持，这里只记录
            log.info("从链路空闲:{}", ctx.channel().remoteAddress());
            // Returning here keeps idle events from reaching later handlers.
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The lookup key is remoteAddress().toString(), so the platform is found only if it was
        // registered under the same string form.
        String platformId = t809Manager.getPlateIdByChannel(ctx.channel().remoteAddress().toString());
        log.info("从链路断开:{},平台:{}", ctx.channel().remoteAddress(), platformId);
        // A blank ID means this address is not tied to any platform, so there is nothing to
        // invalidate.
        if (StringUtils.isNotBlank(platformId)) {
            ChannelManager channelManager = t809Manager.getChannelManager();
            // 仅当断开的是该平台登记的从链路时注销；检查与注销期间新从链路的登记等待
            synchronized (T809SlaveLinkMessageHandle.BRANCH_LOCK) {
                ChannelInfo info = channelManager.getBranchChannelInfo(platformId);
                // The identity check stops a late close of an old connection from invalidating a
                // newer slave link already registered for the same platform.
                if (Objects.nonNull(info) && info.getChannel() == ctx.channel()) {
                    channelManager.invalidateBranchChannel(platformId, 9);
                }
            }
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Exceptions are only logged, and the channel stays open.
        log.error("从链路异常:{}:{}", ctx.channel().remoteAddress(), cause.getMessage());
    }
}
