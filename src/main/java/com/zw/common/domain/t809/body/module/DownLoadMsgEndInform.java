/*
 * Download completion notice: a result, a session id, and the server address, login and path
 * needed to fetch the file.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 文件下载完成通知(0x1B02)
 */
@Data
public class DownLoadMsgEndInform {
    private Integer result;
    private Integer sessionId;
    private String serverIp;
    private Integer tcpPort;
    private String userName;
    private String password;
    private String filePath;
}
