/*
 * Terminal repair record: maker, model, terminal id, repair start and finish times, fault type and
 * transport enterprise.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 终端检修信息(黑龙江0x1211/0x1212)
 */
@Data
public class RepairTerminal {
    private String producer;
    private String terminalModel;
    private String terminalId;
    private Long repartTime;
    private Integer faultType;
    private String transportationEnterprises;
    private Long repartFinishTime;
}
