/*
 * Forwarding platform settings: address, credentials, encryption parameters and link states, plus
 * two derived checks.
 */
package com.zw.common.domain.t809;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 809转发平台参数(t809_platform 表)
 */
@Data
public class T809PlatformParam implements Serializable {
    private String id;
    private String platformName;
    /** 接入码 */
    private Integer centerId;
    /** 上级平台ip与端口 */
    private String ip;
    private Integer port;
    /** 从链路ip，多个以#分隔 */
    private String ipBranch;
    private Integer protocolType;
    /** 用户名(USERID) */
    private String userName;
    private String password;
    /** 平台唯一编码(11位) */
    private String platformId;
    private Integer verifyCode;
    /** 加密参数 */
    private Long m1;
    private Long ia1;
    private Long ic1;
    /** 主链路状态 */
    private Integer mainStatus = 0;
    /** 主链路客户端状态 0:不可用 1:工作 2:暂停 */
    private Integer mainClient = 0;
    /** 从链路状态 */
    private Integer branchStatus = 0;
    /** 服务状态 1:开启 */
    private Integer serverStatus = 0;

    /** 服务已关闭 */
    public boolean isStopMain() {
        // Any serverStatus other than 1 counts as stopped, including null and the default 0;
        // Objects.equals avoids unboxing a null value.
        return !Objects.equals(serverStatus, 1);
    }

    /** 是否设置了从链路ip */
    public boolean isPranchIpParam() {
        // Blank means null, empty or whitespace only, so an ipBranch of a single space reports
        // that no branch ip is set.
        return StringUtils.isNotBlank(ipBranch);
    }
}
