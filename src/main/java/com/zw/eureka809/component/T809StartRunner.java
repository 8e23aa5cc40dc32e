/*
 * After the context starts, loads every platform whose server status is 1. Each parameter set is
 * registered with T809Manager, and then each platform's main link is started.
 */
package com.zw.eureka809.component;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.manager.T809Manager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

/**
 * 启动时加载已开启服务的平台并启动主链路
 */
@Component
public class T809StartRunner implements ApplicationRunner {

    private static final Logger log = LoggerFactory.getLogger(T809StartRunner.class);

    @Autowired
    private T809SettingDao t809SettingDao;

    @Autowired
    private T809Manager t809Manager;

    @Override
    public void run(ApplicationArguments args) {
        // A null id removes the id filter, so every platform with server_status 1 comes back; an
        // empty list starts nothing.
        List<T809PlatformParam> platforms = t809SettingDao.getPlatFrom(null, 1);
        // All parameters are registered in one pass before any startT809Main call runs.
        platforms.forEach(param -> t809Manager.putT809PlatformParam(param));
        platforms.forEach(param -> t809Manager.startT809Main(param.getId()));
        log.info("已加载开启服务的平台:{}个", platforms.size());
    }
}
