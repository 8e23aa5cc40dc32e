/*
 * Supervision answer: a sequence number, the source type and source sequence number it answers,
 * and a result.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 督办应答(0x1401)与应答(0x1411/0x1412)；2011版0x1401的SUPERVISION_ID取msgSn
 */
@Data
public class SupervisionAck {
    private Integer msgSn;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Integer result;
}
