/*
 * Forces a string to an exact width by keeping its tail or left-padding it with zeros.
 */
package com.zw.common.utils;

/**
 * 字符串工具
 */
public class StringUtil {

    /** 定长字符串：超出取末尾len位，不足左补0；null原样返回 */
    public static String getStringByLen(String str, int len) {
        if (str == null || str.length() == len) {
            return str;
        }
        // For len 4, "123456" becomes "3456" and "12" becomes "0012".
        return str.length() > len ? str.substring(str.length() - len) : "0".repeat(len - str.length()) + str;
    }
}
