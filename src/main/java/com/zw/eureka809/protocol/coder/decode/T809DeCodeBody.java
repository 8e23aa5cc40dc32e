/*
 * Subclass constructors decode a body into msgBody, which getMsgBody returns afterwards.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgBody;

/**
 * 消息体解码基类：子类在构造时读取消息体
 */
public abstract class T809DeCodeBody {

    protected T809MsgBody msgBody;

    public T809MsgBody getMsgBody() {
        return msgBody;
    }
}
