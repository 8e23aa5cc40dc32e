/*
 * Holds the single result code that answers a file download control command.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 文件下载控制确认(0x1B03)
 */
@Data
public class DownLoadMsgControlAck {
    private Integer result;
}
