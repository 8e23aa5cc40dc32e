/*
 * Converts strings into fixed-width GBK or ASCII byte fields padded with zero bytes, reads such
 * fields back, and computes a CRC-16 checksum; hex conversion is handed to ConverUtil.
 */
package com.zw.common.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 字节编码工具：定长GBK/ASCII字段、十六进制与CRC
 */
public class CoderUtil {

    public static final Charset GBK = Charset.forName("GBK");

    /** 车牌号：21字节GBK */
    public static byte[] GBKVehicleNoToBytes(String vehicleNo) {
        return GBKStringToBytesByLen(vehicleNo, 21);
    }

    /** 定长ASCII，不足补0x00，超出截断 */
    public static byte[] ASCIIToBytesByLen(String str, int len) {
        // A null string becomes all zero bytes; for example, "AB" with len 4 gives 41 42 00 00.
        return toLen(str == null ? new byte[0] : str.getBytes(StandardCharsets.US_ASCII), len);
    }

    /** 定长GBK，不足补0x00，超出截断 */
    public static byte[] GBKStringToBytesByLen(String str, int len) {
        return toLen(GBKStringToBytes(str), len);
    }

    public static byte[] GBKStringToBytes(String str) {
        return str == null ? new byte[0] : str.getBytes(GBK);
    }

    /** GBK字节转字符串，去掉末尾补位的0x00 */
    public static String getStringByBytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int end = bytes.length;
        // Only trailing zero bytes are stripped; zeros inside the field stay, and an all-zero
        // array gives an empty string.
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, 0, end, GBK);
    }

    public static String getHexBytes(byte[] bytes) {
        return ConverUtil.getHexBytes(bytes);
    }

    /** CRC-16/CCITT(多项式0x1021，初值0xFFFF) */
    public static int crc16(byte[] bytes, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                // Shifts one bit at a time and XORs in the polynomial whenever the top bit shifts
                // out; an empty range returns the initial 0xFFFF.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] toLen(byte[] src, int len) {
        return Arrays.copyOf(src, len);
    }
}
