/*
 * Drives the main-link client connection. On connect it registers the channel with MainLinkHandler
 * and, if accepted, sends a login request (0x1001) carrying the PlatformInfo. Each idle event
 * sends a keep-alive (0x1005) with no body, inbound messages go to T809ClientMessageHandler, and
 * on disconnect the channel is reported back to MainLinkHandler. setClientMessageHandler must run
 * before any channel event, since every callback reads the fields it sets.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主链路客户端处理：连接后登录，空闲时发链路保持，断开时交给MainLinkHandler
 */
public class T809ClientHandler extends SimpleChannelInboundHandler<T809Message> {

    private static final Logger log = LoggerFactory.getLogger(T809ClientHandler.class);

    private T809ClientMessageHandler clientMessageHandler;

    private MainLinkHandler mainLinkHandler;

    private PlatformInfo platformInfo;

    /**
     * Sets all three collaborators at once and returns this, so the call can be chained where the
     * handler is built.
     */
    public T809ClientHandler setClientMessageHandler(T809ClientMessageHandler clientMessageHandler,
                                                     MainLinkHandler mainLinkHandler, PlatformInfo platformInfo) {
        this.clientMessageHandler = clientMessageHandler;
        this.mainLinkHandler = mainLinkHandler;
        this.platformInfo = platformInfo;
        return this;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        // 登记主链路通道，平台不可用时关闭
        if (!mainLinkHandler.mainLinkActive(platformInfo.getPlatformId(), ctx.channel())) {
            // Closing here still fires channelInactive, which reports this channel to
            // mainLinkInactive.
            ctx.close();
            return;
        }
        // 主链路登录请求
        ctx.channel().writeAndFlush(getMessage(0x1001, platformInfo));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, T809Message msg) {
        clientMessageHandler.handle(ctx, msg);
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // 主链路连接保持请求
            ctx.channel().writeAndFlush(getMessage(0x1005, null));
            return;
        }
        super.userEventTriggered(ctx, evt);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        mainLinkHandler.mainLinkInactive(platformInfo.getPlatformId(), ctx.channel());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is only logged. The channel is not closed and the exception is not passed
        // further.
        log.error("平台:{},主链路异常:{}", platformInfo.getPlatformId(), cause.getMessage());
    }

    /**
     * The head carries the message ID, platform ID and center ID. The body is the login
     * PlatformInfo, or null for the keep-alive.
     */
    private T809Message getMessage(int msgId, Object body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        head.setPlatId(platformInfo.getPlatformId());
        head.setMsgGNSSCenterId(platformInfo.getCenterId());
        return new T809Message(head, body);
    }
}
