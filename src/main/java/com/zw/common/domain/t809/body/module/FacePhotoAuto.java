/*
 * Driver identity: name, number, qualification code, and photo bytes with their type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 驾驶员身份识别信息(0x1241/0x1242)
 */
@Data
public class FacePhotoAuto {
    private String driver;
    private String driverNo;
    private String qualificationCode;
    private Integer photoType;
    private byte[] photos;
}
