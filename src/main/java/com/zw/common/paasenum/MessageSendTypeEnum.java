/*
 * Send destinations, each with a numeric value; TO_FLINK is 1.
 */
package com.zw.common.paasenum;

/**
 * 消息发送去向
 */
public enum MessageSendTypeEnum {
    TO_FLINK(1);

    public final int value;

    MessageSendTypeEnum(int value) {
        this.value = value;
    }
}
