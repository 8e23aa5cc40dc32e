/*
 * Enables scheduling and replaces Spring's default single scheduler thread with a
 * ScheduledThreadPoolExecutor. The pool is sized to the number of @Scheduled methods found by
 * reflection on the listed classes, with a floor of three threads.
 */
package com.zw.eureka809.task;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 动态设置定时任务的线程池数量 ，默认由@scheduled注解标注的任务公用一个线程，导致后面的任务等待阻塞
 */
@EnableScheduling
@Configuration
public class ScheduledTaskConfiguration implements SchedulingConfigurer {


    /**
     * Classes are loaded by name, and any missing from the classpath are silently skipped by the
     * ClassNotFoundException catch.
     */
    private static String[] scheduledClasss = {"com.zw.common.scheduled.KafkaProducerScheduled",
                                               "com.zw.common.scheduled.RedisScheduledService",
                                               "com.zw.eureka809.task.QuartScheduledService"};


    public ScheduledTaskConfiguration() {

    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        AtomicInteger corePoolSize = new AtomicInteger();

        Arrays.stream(scheduledClasss).forEach(className -> {
            try {
                Class clazz = Class.forName(className);
                if (Objects.nonNull(clazz)) {
                    // getMethods returns only public methods, including inherited ones, so a
                    // non-public @Scheduled method adds no thread.
                    Method[] methods = clazz.getMethods();
                    Arrays.stream(methods).forEach(method -> {
                        Scheduled annotation = method.getAnnotation(Scheduled.class);
                        if (Objects.nonNull(annotation)) {
                            corePoolSize.incrementAndGet();
                        }
                    });
                }
            } catch (ClassNotFoundException ignored) {
            }
        });

        // For example, if only QuartScheduledService loads, its six scheduled methods give six
        // threads; if no class loads, the pool gets three.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize.get() < 3 ? 3 : corePoolSize.get());
        taskRegistrar.setScheduler(executor);
    }


}
