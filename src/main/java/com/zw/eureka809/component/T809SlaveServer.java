/*
 * Listens for incoming slave link connections from superior platforms on two ports: one decodes
 * the 2011 head, the other the 2019 head. Each port runs its own TCPServerExecutor. Every accepted
 * socket gets a pipeline of encoder, decoder, idle handler and message handler, all sharing the
 * injected T809Manager, SystemCache and T809ServerMessageHandler beans. Servers start in
 * @PostConstruct and stop together in @PreDestroy. A bind failure on one port is logged and
 * skipped, so the other port can still come up.
 */
package com.zw.eureka809.component;

import com.zw.common.executor.TCPServerExecutor;
import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.handle.t809.T809ServerMessageHandler;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.protocol.coder.factory.T809ServerHandler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从链路服务：启动时在 port2013(2011版消息头) 与 port2019(2019版消息头) 上监听上级平台的从链路连接
 */
@Component
public class T809SlaveServer {

    private static final Logger log = LoggerFactory.getLogger(T809SlaveServer.class);

    @Autowired
    private SlaveConfig slaveConfig;
    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private SystemCache systemCache;
    @Autowired
    private T809ServerMessageHandler serverMessageHandler;

    /**
     * Holds only servers that started successfully, so stop touches just those.
     */
    private final List<TCPServerExecutor> executors = new ArrayList<>();

    /** 在主链路登录(上级平台随后连接从链路)之前绑定端口 */
    @PostConstruct
    public void start() {
        bind(slaveConfig.getPort2013(), 2013);
        bind(slaveConfig.getPort2019(), 2019);
    }

    private void bind(Integer port, Integer version) {
        // Each port gets its own initializer that captures its version; only the decoder uses that
        // version.
        ChannelInitializer<SocketChannel> init = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) {
                // The encoder sits first, nearest the socket, so writes issued by handlers added
                // later pass through it. The idle handler raises an all-idle event after 180
                // seconds with neither reads nor writes.
                channel.pipeline()
                        .addLast(new T809DataEncoder(t809Manager, 0, systemCache))
                        .addLast(new T809DataDecoder(t809Manager, 0, version))
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 180))
                        .addLast(new T809ServerHandler(serverMessageHandler, t809Manager));
            }
        };
        try {
            TCPServerExecutor executor = new TCPServerExecutor();
            executor.start(port, init, "T809从链路(" + version + ")");
            executors.add(executor);
        } catch (Exception e) {
            // Catching here keeps one bad port from aborting bean startup.
            log.error("T809从链路({})端口[{}]监听失败:{}", version, port, e.getMessage(), e);
        }
    }

    @PreDestroy
    public void stop() {
        executors.forEach(TCPServerExecutor::stop);
    }
}
