/*
 * Reuses DeMainClose's one-byte decode; the platform parameter is accepted but never read.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.buffer.ByteBuf;

/**
 * 从链路断开通知(0x9007)：ERROR_CODE u8，存于 BranchClose.reasonCode
 */
public class DeBranchDisconnectInformBreak extends DeMainClose {

    public DeBranchDisconnectInformBreak(ByteBuf in, T809PlatformParam platformParam) {
        super(in);
    }
}
