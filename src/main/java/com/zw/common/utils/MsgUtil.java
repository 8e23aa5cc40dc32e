/*
 * Builds two kinds of message. The first is a T809 message whose head carries the message id and
 * optionally the GNSS center id. The second is a platform-bound Message envelope whose descriptor
 * names the 809 platform, a message id and the TO_FLINK send type. The getT809Message overloads
 * chain into one another so the head is created in one place, and both envelope builders go
 * through toPlate. A static helper reads a channel's remote IP.
 */
package com.zw.common.utils;

import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.paasenum.MessageSendTypeEnum;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import org.springframework.stereotype.Component;

/**
 * 消息组装
 */
@Component
public class MsgUtil {

    public T809Message getT809Message(int msgId, Object body) {
        T809MsgHead head = new T809MsgHead();
        head.setMsgID(msgId);
        return new T809Message(head, body);
    }

    /**
     * The center id is set after construction, on the head held inside the built message.
     */
    public T809Message getT809Message(int msgId, Integer centerId, Object body) {
        T809Message message = getT809Message(msgId, body);
        message.getMsgHead().setMsgGNSSCenterId(centerId);
        return message;
    }

    public T809Message getT809Message(int msgId, Integer centerId) {
        return getT809Message(msgId, centerId, null);
    }

    /**
     * 收到的809消息转发平台
     */
    public Message getToPlateMsg(T809Message t809Message, String platformId) {
        // The envelope reuses the received message's own id and carries the whole T809 message as
        // its data.
        return toPlate(platformId, t809Message.getMsgHead().getMsgID(), t809Message);
    }

    /**
     * 平台状态变更消息(平台按id读取最新状态)
     */
    public Message getT809ToPlateStatusMsg(String platformId) {
        // The message id is null and the data is just the platform id string, so no status value
        // travels in the envelope.
        return toPlate(platformId, null, platformId);
    }

    private Message toPlate(String platformId, Integer msgId, Object data) {
        MsgDesc desc = new MsgDesc();
        desc.setT809PlatId(platformId);
        desc.setMsgID(msgId);
        desc.setSendType(MessageSendTypeEnum.TO_FLINK.value);
        Message message = new Message();
        message.setDesc(desc);
        message.setData(data);
        return message;
    }

    /** 通道远端ip */
    public static String getDomainNameByChannel(Channel channel) {
        // The cast requires a channel whose remote address is an InetSocketAddress; getHostAddress
        // gives the literal IP with no name lookup.
        return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
    }
}
