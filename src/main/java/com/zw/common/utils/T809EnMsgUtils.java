/*
 * Writes one vehicle position into a message body buffer in one of two binary layouts. The 2019
 * layout has a length-prefixed 28-byte GNSS block with BCD time, followed by platform code and
 * alarm slots. The older 36-byte layout has binary date fields, longitude before latitude, and
 * extra recorded-speed and mileage fields. Both layouts store coordinates as integer millionths of
 * a degree through toMillionth. Callers choose the method; neither method looks at the protocol
 * type.
 */
package com.zw.common.utils;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.module.VehicleGps;

import io.netty.buffer.ByteBuf;

/**
 * 809位置信息编码
 */
public class T809EnMsgUtils {

    /** 2019版位置：ENCRYPT、DATA_LENGTH、GNSS_DATA(28字节)、三组平台编码与报警 */
    public static void setVesion2019Gps(VehicleGps gps, ByteBuf body, T809PlatformParam platform) {
        body.writeByte(gps.getEncrypt());
        // DATA_LENGTH sums alarm 4, status 4, latitude 4, longitude 4, altitude 2, speed 2,
        // direction 2 and time 6 bytes, giving 28.
        body.writeInt(28);
        body.writeInt(gps.getAlarm().intValue());
        body.writeInt(gps.getStatus().intValue());
        body.writeInt(toMillionth(gps.getLatitude()));
        body.writeInt(toMillionth(gps.getLongitude()));
        body.writeShort(gps.getAltitude());
        // Speed is sent in tenths and rounded, so 60.25 becomes 603.
        body.writeShort((int) Math.round(gps.getSpeed() * 10));
        body.writeShort(gps.getDirection());
        // yyMMddHHmmss -> BCD[6]
        String time = gps.getLocationTime();
        // Each digit pair packs into one byte with the first digit in the high nibble, so
        // characters '2','3' give 0x23. The time string must hold at least twelve digits.
        for (int i = 0; i < 12; i += 2) {
            body.writeByte((time.charAt(i) - '0') << 4 | (time.charAt(i + 1) - '0'));
        }
        // The platform code goes out as an 11-byte field through CoderUtil, followed by a zero
        // alarm value for this first slot.
        body.writeBytes(CoderUtil.ASCIIToBytesByLen(platform.getPlatformId(), 11));
        body.writeInt(0);
        // 第二、三组平台编码与报警不填
        body.writeZero(11 + 4 + 11 + 4);
    }

    /** 2011版位置(36字节) */
    public static void setVesion2013Gps(VehicleGps gps, ByteBuf body) {
        // The date is written as day, month, a two-byte year equal to 2000 plus yy, then hour,
        // minute and second, each parsed from the yyMMddHHmmss string.
        String time = gps.getLocationTime();
        body.writeByte(gps.getEncrypt());
        body.writeByte(Integer.parseInt(time.substring(4, 6)));
        body.writeByte(Integer.parseInt(time.substring(2, 4)));
        body.writeShort(2000 + Integer.parseInt(time.substring(0, 2)));
        body.writeByte(Integer.parseInt(time.substring(6, 8)));
        body.writeByte(Integer.parseInt(time.substring(8, 10)));
        body.writeByte(Integer.parseInt(time.substring(10, 12)));
        body.writeInt(toMillionth(gps.getLongitude()));
        body.writeInt(toMillionth(gps.getLatitude()));
        // Unlike the 2019 layout, speed and recorded speed are whole units here, rounded, so 60.5
        // becomes 61.
        body.writeShort((int) Math.round(gps.getSpeed()));
        body.writeShort((int) Math.round(gps.getRecordSpeed()));
        // Mileage is rounded to a whole number before being written as four bytes.
        body.writeInt((int) Math.round(gps.getMileage()));
        body.writeShort(gps.getDirection());
        body.writeShort(gps.getAltitude());
        body.writeInt(gps.getStatus().intValue());
        body.writeInt(gps.getAlarm().intValue());
    }

    /**
     * Degrees become millionths, so 30.5 becomes 30500000; a null degree throws on unboxing.
     */
    private static int toMillionth(Double degree) {
        return (int) Math.round(degree * 1000000);
    }
}
