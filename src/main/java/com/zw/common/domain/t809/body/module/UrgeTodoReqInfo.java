/*
 * Supervision request: alarm time, the source type and source sequence number it refers to, the
 * deadline and level, and the supervisor's name, phone number and email.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 督办请求(0x1413)
 */
@Data
public class UrgeTodoReqInfo {
    private Long wranTime;
    private Integer sourceDataType;
    private Integer sourceMsgSn;
    private Long supervisiorEndTime;
    private Integer supervisiorLevel;
    private String supervisior;
    private String supervisiorTel;
    private String supervisiorEmail;
}
