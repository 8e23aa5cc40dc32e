/*
 * Opens one outbound Netty TCP connection for each call to start, and each call gets its own
 * single-thread event loop group. The call returns before the connect finishes. A listener logs
 * the outcome and shuts the group down, either right after a failure or once the connected channel
 * closes, so repeated calls leave no idle threads behind.
 */
package com.zw.common.executor;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP客户端：连接失败只记录日志，由定时任务重连
 */
public class TCPClientExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPClientExecutor.class);

    public void start(String ip, Integer port, ChannelInitializer init, String name) {
        EventLoopGroup group = new NioEventLoopGroup(1);
        Bootstrap bootstrap = new Bootstrap().group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                .handler(init);
        // The listener runs once the connect either succeeds or fails; a connect not done within
        // the 10000 ms timeout set above takes the failure branch.
        bootstrap.connect(ip, port).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                log.info("{}连接[{}:{}]成功", name, ip, port);
                // 通道关闭后释放线程组
                future.channel().closeFuture().addListener(f -> group.shutdownGracefully());
            } else {
                log.error("{}连接[{}:{}]失败:{}", name, ip, port, future.cause().getMessage());
                group.shutdownGracefully();
            }
        });
    }
}
