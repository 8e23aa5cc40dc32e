package com.zw.eureka809.manager;

/**
 * 管理器基类
 */
public abstract class Manager {

    /** 清理无用缓存 */
    public abstract void cacheUselessClear();
}
