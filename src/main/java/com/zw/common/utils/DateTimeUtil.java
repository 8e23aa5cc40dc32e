/*
 * Converts between epoch timestamps and twelve-digit yyMMddHHmmss strings, and tests whether a
 * second timestamp falls on the current date. Wall-clock values are always read and written in the
 * fixed GMT+8 zone, not the host's default zone.
 */
package com.zw.common.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * 时间工具(东八区)
 */
public class DateTimeUtil {

    /**
     * A fixed offset zone, so results never shift with the host's time zone or daylight rules.
     */
    private static final ZoneId ZONE = ZoneId.of("GMT+8");

    private static final DateTimeFormatter YYMMDDHHMMSS = DateTimeFormatter.ofPattern("yyMMddHHmmss");

    /** "yyMMddHHmmss"(东八区) 转秒级时间戳 */
    public static Long convertToSecondTimestamp(String time) {
        // Any string that is not twelve digits of a valid date throws DateTimeParseException; the
        // two-digit year is read into the 2000 to 2099 range.
        return LocalDateTime.parse(time, YYMMDDHHMMSS).atZone(ZONE).toEpochSecond();
    }

    /** 当前时间 yyMMddHHmmss */
    public static String getNowTimeToyymmddhhmmss() {
        return getTimsStampToyymmddhhmmss(System.currentTimeMillis());
    }

    /** 毫秒时间戳转 yyMMddHHmmss */
    public static String getTimsStampToyymmddhhmmss(long millis) {
        return YYMMDDHHMMSS.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    /** 秒级时间戳是否为今天 */
    public static boolean isToday(Long seconds) {
        // A null seconds value throws NullPointerException on unboxing.
        return Instant.ofEpochSecond(seconds).atZone(ZONE).toLocalDate().equals(LocalDate.now(ZONE));
    }
}
