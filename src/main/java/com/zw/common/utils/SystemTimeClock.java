/*
 * Supplies the current Unix time in whole seconds, truncating the millisecond clock by integer
 * division.
 */
package com.zw.common.utils;

/**
 * 系统时间
 */
public class SystemTimeClock {

    /** 当前秒级时间戳 */
    public static long nowSecondTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
