/*
 * Listens on a port through Netty, with one acceptor thread and a worker group of default size;
 * each accepted connection gets its handlers from the given ChannelInitializer. Both groups are
 * created with the object and stop shuts them down, so after stop the instance has no live groups
 * left to bind with.
 */
package com.zw.common.executor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TCP服务端：在端口上监听，每个连接由 ChannelInitializer 装配
 */
public class TCPServerExecutor {

    private static final Logger log = LoggerFactory.getLogger(TCPServerExecutor.class);

    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    /** 绑定端口(同步)，失败时释放线程组并抛出异常 */
    public void start(Integer port, ChannelInitializer init, String name) throws InterruptedException {
        ServerBootstrap bootstrap = new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.SO_KEEPALIVE, true)
                .childHandler(init);
        try {
            // sync blocks until the bind completes, so a port already in use surfaces here as an
            // exception instead of going unnoticed in a future.
            bootstrap.bind(port).sync();
            log.info("{}监听端口[{}]成功", name, port);
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
