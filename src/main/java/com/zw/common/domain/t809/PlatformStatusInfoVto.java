/*
 * Carries a platform's id and name, the link type and the new link status for a link change
 * notice.
 */
package com.zw.common.domain.t809;

import lombok.Data;

/**
 * 主从链路状态变更通知
 */
@Data
public class PlatformStatusInfoVto {
    private String platformId;
    private String platformName;
    /** 主-1；从-2 */
    private Integer linkType;
    private Integer linkStatus;
}
