/*
 * Cache entry that wraps platform parameters and a center id; the one constructor sets only the
 * empty-platform flag and leaves the other fields null.
 */
package com.zw.common.domain.t809;

import lombok.Data;

/**
 * 平台缓存对象；emptyPlatform 为数据库中不存在的平台标记
 */
@Data
public class T809PlatForm {
    private boolean emptyPlatform;
    private T809PlatformParam platformParam;
    private Integer centerId;

    public T809PlatForm(Boolean emptyPlatform) {
        this.emptyPlatform = emptyPlatform;
    }
}
