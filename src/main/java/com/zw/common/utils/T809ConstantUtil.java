/*
 * Decides from a fixed set of platform protocol type codes whether the 2019 message layout
 * applies, so coders can pick the longer head.
 */
package com.zw.common.utils;

import java.util.Objects;

/**
 * 809协议常量
 */
public class T809ConstantUtil {

    /**
     * 是否按2019版协议编解码的平台协议类型
     */
    public static boolean get2019ProtocolType(Integer protocolType) {
        // Null counts as unknown and falls back to the older layout.
        if (Objects.isNull(protocolType)) {
            return false;
        }
        switch (protocolType) {
            case 100:
            case 1011:
            case 1012:
            case 1013:
            case 1091:
                return true;
            default:
                return false;
        }
    }
}
