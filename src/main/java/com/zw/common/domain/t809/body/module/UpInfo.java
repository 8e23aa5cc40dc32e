/*
 * Holds raw bytes for direct output and a separate car info text field.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 静态信息：bytes为原样写出的内容(0x1607/0x1608)，carInfo为0x1601车辆静态信息文本
 */
@Data
public class UpInfo {
    private byte[] bytes;
    private String carInfo;
}
