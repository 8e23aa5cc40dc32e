/*
 * Face recognition result: the outcome, threshold and similarity, the compare type, the raw
 * position bytes, and the photo with its type.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 平台人脸识别结果通知(0x1408)
 */
@Data
public class FaceCheckAuto {
    private Integer result;
    private Integer threshold;
    private Integer similarity;
    private Integer compareType;
    private byte[] position;
    private Integer photoType;
    private byte[] photo;
}
