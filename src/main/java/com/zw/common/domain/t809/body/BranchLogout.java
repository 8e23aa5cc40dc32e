/*
 * Holds one verify code, used by both the branch link connect request and the branch link logout
 * request.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 从链路连接请求(0x9001)与从链路注销请求(0x9003)：VERIFY_CODE
 */
@Data
public class BranchLogout extends T809MsgBody {
    private Integer verifyCode;
}
