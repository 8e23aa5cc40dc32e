/*
 * Login answer: a result code and a verify code, both Integers that may be null.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 主链路登录应答(0x1002)：RESULT、VERIFY_CODE
 */
@Data
public class LoginAck extends T809MsgBody {
    private Integer result;
    private Integer verifyCode;
}
