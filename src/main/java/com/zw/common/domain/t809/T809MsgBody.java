package com.zw.common.domain.t809;

import java.io.Serializable;

/**
 * 解码后的消息体基类
 */
public class T809MsgBody implements Serializable {
}
