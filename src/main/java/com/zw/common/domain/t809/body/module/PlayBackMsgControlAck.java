/*
 * Holds the single result code that answers a playback control command.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 回放控制应答(0x1A02)
 */
@Data
public class PlayBackMsgControlAck {
    private Integer result;
}
