/*
 * Renders a Netty buffer's readable bytes, or a whole byte array, as an uppercase hexadecimal
 * string using Netty's hexDump.
 */
package com.zw.common.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 十六进制转换
 */
public class ConverUtil {

    /** 可读字节的十六进制串，不移动读索引 */
    public static String getHexBuf(ByteBuf buf) {
        return ByteBufUtil.hexDump(buf).toUpperCase();
    }

    /**
     * Each byte becomes two characters, so a 3-byte array yields 6 characters.
     */
    public static String getHexBytes(byte[] bytes) {
        return ByteBufUtil.hexDump(bytes).toUpperCase();
    }
}
