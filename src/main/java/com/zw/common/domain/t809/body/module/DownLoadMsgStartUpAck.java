/*
 * Result of a file download request, plus its session id.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 文件下载请求确认(0x1B01)
 */
@Data
public class DownLoadMsgStartUpAck {
    private Integer result;
    private Integer sessionId;
}
