/*
 * One alarm type with its statistic count, both as Integers.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 报警统计项
 */
@Data
public class WarnMsgStaticsInfo {
    private Integer warnType;
    private Integer statics;
}
