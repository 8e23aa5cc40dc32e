/*
 * Handles the video requests the upper platform sends down the slave link. Every method makes the
 * same single call, so the serial check and the forwarding all happen in
 * T809SlaveLinkMessageHandle.checkAndForward.
 */
package com.zw.eureka809.utils;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从链路视频(1078)类下行消息：按数据类型检查序列号后转发平台
 */
@Component
public class T809SlaveLink1078Handle {

    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;

    /** 实时音视频请求(0x9800) */
    public void downRealvideoMsg(T809Message msg, T809PlatformParam platformParam) {
        // The serial check is keyed by the body's dataType, so a 0x9800 carrying sub-type 0x9801
        // is tracked separately from the other sub-types.
        slaveLinkMessageHandle.checkAndForward(msg, platformParam);
    }

    /** 音视频资料查询请求(0x9900) */
    public void downSearchMsg(T809Message msg, T809PlatformParam platformParam) {
        slaveLinkMessageHandle.checkAndForward(msg, platformParam);
    }

    /** 实时视频回放请求(0x9A00) */
    public void downPlaybackMsg(T809Message msg, T809PlatformParam platformParam) {
        slaveLinkMessageHandle.checkAndForward(msg, platformParam);
    }

    /** 视频下载请求(0x9B00) */
    public void downDownloadMsg(T809Message msg, T809PlatformParam platformParam) {
        slaveLinkMessageHandle.checkAndForward(msg, platformParam);
    }
}
