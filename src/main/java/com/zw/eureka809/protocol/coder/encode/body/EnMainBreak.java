/*
 * Encodes the main-link disconnect notice by reusing EnBranClose unchanged, so its body is the
 * single reason-code byte.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.zw.common.domain.t809.T809Message;
import com.zw.eureka809.manager.T809Manager;

/**
 * 主链路断开通知(0x1007)：ERROR_CODE u8，与0x1008同为一个字节(BranchClose.reasonCode)
 */
public class EnMainBreak extends EnBranClose {

    public EnMainBreak(T809Message message, T809Manager t809Manager) {
        super(message, t809Manager);
    }
}
