package com.zw.common.redis;

/**
 * redis键
 */
public class RedisKeyVariable {

    /** 上级平台子业务类型消息编号: 平台id, 子业务类型 */
    public static final String SUPERIOR_809_PLATFORM_MSGSN = "superior_809_platform_msgsn:%s:%s";

    /** 单个平台全部子业务类型消息编号(scan匹配): 平台id */
    public static final String SUPERIOR_809_PLATFORM_MSGSN_ALL = "superior_809_platform_msgsn:%s:*";
}
