/*
 * Playback request answer: a result, plus the server ip and port to use.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 回放请求应答(0x1A01)
 */
@Data
public class PlayBackMsgStartUpAck {
    private String serverIp;
    private Integer serverPort;
    private Integer result;
}
