/*
 * Holds one unbounded cached thread pool as a Spring bean and runs tasks on it under a
 * caller-chosen thread name.
 */
package com.zw.eureka809.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.stereotype.Component;

/**
 * 工作线程池
 */
@Component
public class F3ExecutorPoolCom {

    private final F3ExecutorPool f3ExecutorPool = new F3ExecutorPool();

    public F3ExecutorPool getF3ExecutorPool() {
        return f3ExecutorPool;
    }

    public static class F3ExecutorPool {

        private final ExecutorService pool = Executors.newCachedThreadPool();

        /** 以指定线程名执行任务 */
        public void executeRunnable(String name, Runnable runnable) {
            pool.execute(() -> {
                // Pool threads are reused, so this name stays on the thread after the task ends,
                // until a later task renames it.
                Thread.currentThread().setName(name);
                runnable.run();
            });
        }
    }
}
