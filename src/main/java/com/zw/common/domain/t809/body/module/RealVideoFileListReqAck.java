/*
 * Result of a resource directory query, plus the matching file entries.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;

import lombok.Data;

/**
 * 资源目录查询应答(0x1902)
 */
@Data
public class RealVideoFileListReqAck {
    private Integer result;
    private List<FileList> fileList;
}
