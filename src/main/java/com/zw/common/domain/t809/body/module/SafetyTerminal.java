/*
 * Terminal record: maker, model, id and serial number, hardware and software versions,
 * manufacture, install and inspection times as Long values, installer and contact details, a
 * compliance value and the transport enterprise.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 车载终端信息(0x1240/黑龙江0x1210)
 */
@Data
public class SafetyTerminal {
    private String producer;
    private String terminalModel;
    private String terminalId;
    private String terminalSerialNumber;
    private String hardwareVersionNumber;
    private String softwareVersionNumber;
    private Long manufactureTime;
    private Long installTime;
    private Long inspectionTime;
    private String installCompany;
    private String contacts;
    private String telephone;
    private Integer complianceRequirements;
    private String transportationEnterprises;
}
