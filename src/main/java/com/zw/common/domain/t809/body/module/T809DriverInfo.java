/*
 * Driver details: name, id, licence, organization, and a validity date as a Long.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 驾驶员信息(0x120A/0x120C)
 */
@Data
public class T809DriverInfo {
    private String driverName;
    private String driverId;
    private String licence;
    private String orgName;
    private Long validDate;
}
