/*
 * Live video answer: a result, plus the server ip and port to connect to.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 实时音视频请求应答(0x1801)
 */
@Data
public class RealVideoStartUpAck {
    private Integer result;
    private String serverIp;
    private Integer serverPort;
}
