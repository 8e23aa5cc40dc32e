/*
 * One pending Redis write: a key, a string value, and the database index to select before writing.
 */
package com.zw.common.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 待写入redis的键值
 */
@Data
@AllArgsConstructor
public class RedisBean {
    private String key;
    private String value;
    private int dbIndex;
}
