/*
 * Carries what a main link login needs, copying account, center and protocol fields from a
 * T809PlatformParam. The constructor leaves host and port null, so they must be set separately
 * before use.
 */
package com.zw.eureka809.domain;

import com.zw.common.domain.t809.T809PlatformParam;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 主链路登录信息：上级平台账号与本平台从链路地址(DOWN_LINK_IP/PORT)
 */
@Data
@NoArgsConstructor
public class PlatformInfo {
    private String platformId;
    private Integer centerId;
    private String userName;
    private String password;
    private Integer protocolType;
    /** 从链路ip与端口 */
    private String host;
    private Integer port;

    public PlatformInfo(T809PlatformParam param) {
        this.platformId = param.getId();
        this.centerId = param.getCenterId();
        this.userName = param.getUserName();
        this.password = param.getPassword();
        this.protocolType = param.getProtocolType();
    }
}
