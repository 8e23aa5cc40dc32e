/*
 * Holds the electronic waybill content as one string.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 电子运单(0x120B/0x120D)
 */
@Data
public class ElectronicWaybill {
    private String ewaybillInfo;
}
