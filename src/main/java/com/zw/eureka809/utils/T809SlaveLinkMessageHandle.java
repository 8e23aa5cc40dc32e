/*
 * Handles messages the upper platform sends on the slave link. downConnectReq checks a new slave
 * connection against the verify code from the main-link login, answers 0x9002 on that same
 * channel, and registers the link under BRANCH_LOCK. All business entry points go through
 * checkAndForward, which tracks serial continuity per platform and data type and then forwards the
 * message to the platform service. The serial map is static, so every instance shares it.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchConAck;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 从链路(上级平台下行)消息处理：从链路连接认证、报文序列号检查与转发平台
 */
@Component
public class T809SlaveLinkMessageHandle {
    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLinkMessageHandle.class);

    /** 上级平台最后报文序列号：平台id_数据类型 -> MSG_SN */
    private static final Map<String, Integer> LAST_MSG_SN = new ConcurrentHashMap<>();

    /** 从链路登记(0x9001)与断开注销共用的锁：旧从链路断开时不会注销同一平台新登记的从链路 */
    public static final Object BRANCH_LOCK = new Object();

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private ChannelManager channelManager;
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private FeginClient feginClient;

    /**
     * 从链路连接请求(0x9001)：校验码与主链路登录所得一致时应答成功并登记从链路
     */
    public void downConnectReq(T809Message msg, Channel channel, T809PlatformParam platformParam) {
        // The request body is read as BranchLogout because only its verifyCode is used.
        BranchLogout req = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), BranchLogout.class);
        ChannelInfo mainInfo = channelManager.getMainChannelInfo(platformParam.getId());
        // 主链路未登录成功(successTime为0)时没有校验码，从链路连接一律拒绝
        Integer mainCode = Objects.isNull(mainInfo) || mainInfo.getSuccessTime() <= 0 ? null : mainInfo.getVerifyCode();
        // Success needs a parsed request whose code equals the main link's. A wrong code, such as
        // the main code plus one, gets result 1, as SlaveLinkTest checks.
        boolean success = Objects.nonNull(req) && Objects.equals(mainCode, req.getVerifyCode());
        BranchConAck ack = new BranchConAck();
        ack.setResult(success ? 0 : 1);
        // 从链路尚未登记，应答直接写入当前通道
        T809Message rsp = msgUtil.getT809Message(0x9002, platformParam.getCenterId(), ack);
        rsp.getMsgHead().setPlatId(platformParam.getId());
        // The answer is written before any registration. A refused request never reaches
        // branchChannelSuccess, so a slave link already registered for the platform stays in
        // place.
        channel.writeAndFlush(rsp);
        if (success) {
            synchronized (BRANCH_LOCK) {
                t809Manager.branchChannelSuccess(channel, platformParam.getId());
            }
        } else {
            logger.error("平台:{}|{}|{},从链路连接校验码错误(主链路:{}|上级:{});{}", platformParam.getId(),
                    platformParam.getPlatformName(), platformParam.getCenterId(), mainCode,
                    Objects.isNull(req) ? null : req.getVerifyCode(), channel.remoteAddress());
        }
    }

    /**
     * 按平台与数据类型检查上级平台报文序列号是否连续，记录最后序列号
     */
    public void checkLoseMsgSn(T809PlatformParam platformParam, Integer dataType, T809MsgHead head) {
        Integer sn = head.getMsgSN();
        // put returns the previous serial for the key, so reading and updating happen in one map
        // call. The first message for a key has no predecessor and logs nothing.
        Integer last = LAST_MSG_SN.put(platformParam.getId() + "_" + dataType, sn);
        // For example, last 900 and sn 903 logs a gap of 2, while 904 after 903 logs nothing. A
        // serial equal to or lower than the last one is also reported.
        if (Objects.nonNull(last) && Objects.nonNull(sn) && sn != last + 1) {
            logger.warn("平台:{}|{},上级平台报文序列号不连续({}):上一条{},本条{},间隔{}", platformParam.getId(),
                    platformParam.getCenterId(), String.format("0x%04X", dataType), last, sn, sn - last - 1);
        }
    }

    /** 从链路动态信息交换(0x9200) */
    public void downExgMsg(T809Message msg, T809PlatformParam platformParam) {
        checkAndForward(msg, platformParam);
    }

    /** 从链路平台间信息交互(0x9300) */
    public void downPltformMsg(T809Message msg, T809PlatformParam platformParam) {
        checkAndForward(msg, platformParam);
    }

    /** 从链路车辆监管(0x9500) */
    public void downCtrlMsg(T809Message msg, T809PlatformParam platformParam) {
        checkAndForward(msg, platformParam);
    }

    /**
     * 按消息体数据类型(无则按消息id)检查序列号后转发平台
     */
    public void checkAndForward(T809Message msg, T809PlatformParam platformParam) {
        // Re-parses the body as a generic JSON object, so any body class can be checked for a
        // dataType key.
        JSONObject body = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()));
        // A body without dataType falls back to the head's message id. For example, 0x9500 with
        // dataType 0x9502 is tracked under the key "<platform id>_38146", because the key holds
        // the decimal value.
        Integer dataType = Objects.nonNull(body) && body.containsKey("dataType")
                ? body.getInteger("dataType") : msg.getMsgHead().getMsgID();
        checkLoseMsgSn(platformParam, dataType, msg.getMsgHead());
        // Forwarding happens whatever the serial check found; a gap is only logged.
        feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParam.getId()));
    }
}
