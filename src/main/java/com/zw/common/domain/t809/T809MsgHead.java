/*
 * Header fields of one JT/T 809 frame, plus the platform id, peer ip and protocol type. The
 * sequence number, center id, encryption flag, key and time default to zero.
 */
package com.zw.common.domain.t809;

import java.io.Serializable;

import lombok.Data;

/**
 * JT/T 809 消息头
 */
@Data
public class T809MsgHead implements Serializable {
    /** 数据长度(整帧，含头尾标识与校验码) */
    private Integer msgLength;
    /** 报文序列号 */
    private Integer msgSN = 0;
    /** 业务数据类型 */
    private Integer msgID;
    /** 下级平台接入码 */
    private Integer msgGNSSCenterId = 0;
    /** 协议版本号标识 */
    private byte[] versionFlag = {1, 2, 15};
    /** 报文加密标识 1:加密 */
    private Integer encryptFlag = 0;
    /** 加密密钥 */
    private Long encryptKey = 0L;
    /** 发送时间(2019版) */
    private Long time = 0L;
    /** 平台id */
    private String platId;
    /** 下级平台ip */
    private String serverIp;
    /** 平台协议类型 */
    private Integer protocolType;

    /**
     * Formats msgID as four uppercase hex digits; for example 4097 gives 1001 and 36865 gives
     * 9001.
     */
    public String getMsgIdHex() {
        return String.format("%04X", msgID);
    }
}
