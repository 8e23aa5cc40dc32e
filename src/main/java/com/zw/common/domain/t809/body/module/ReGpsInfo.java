/*
 * Resend body whose position count is stored apart from the position list itself.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;

import lombok.Data;

/**
 * 定位补传(0x1203)子业务数据：1~5个位置
 */
@Data
public class ReGpsInfo {
    private Integer gnssCnt;
    private List<VehicleGps> gpsList;
}
