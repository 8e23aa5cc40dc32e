/*
 * Progress percentage of a file transfer, tied to its session id.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 文件传输进度通知(0x1B04)
 */
@Data
public class DownLoadMsgProgressInform {
    private Integer percent;
    private Integer sessionId;
}
