/*
 * Wraps a list of audio/video file entries.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;

import lombok.Data;

/**
 * 音视频文件列表(0x1901)
 */
@Data
public class FileListMsg {
    private List<FileList> fileList;
}
