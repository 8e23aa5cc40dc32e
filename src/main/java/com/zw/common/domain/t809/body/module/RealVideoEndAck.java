/*
 * Holds the single result code that answers a request to end live video.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 实时音视频结束应答(0x1802)
 */
@Data
public class RealVideoEndAck {
    private Integer result;
}
