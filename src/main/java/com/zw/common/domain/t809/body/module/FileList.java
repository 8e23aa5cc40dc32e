/*
 * One audio/video file entry: channel, time span, alarm type, media, stream and storage types, and
 * file size.
 */
package com.zw.common.domain.t809.body.module;

import lombok.Data;

/**
 * 音视频文件项
 */
@Data
public class FileList {
    private Integer channelId;
    private Long startTime;
    private Long endTime;
    private Long alarmType;
    private Integer avitemType;
    private Integer streamType;
    private Integer memType;
    private Integer fileSize;
}
