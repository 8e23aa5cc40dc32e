/*
 * Main link logout credentials: a user id and a password, both plain strings.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 主链路注销请求(0x1003)
 */
@Data
public class MainLogout extends T809MsgBody {
    /** 用户名(USERID) */
    private String userID;
    private String password;
}
