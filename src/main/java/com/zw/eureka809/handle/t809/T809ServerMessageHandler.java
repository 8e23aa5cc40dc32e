/*
 * Handles each T809Message that arrives on a slave-link channel. It first looks up the platform
 * bound to the head's plat id, and closes or invalidates the link when that platform is unknown or
 * has not yet authenticated. It then dispatches on the message ID. Most IDs run a sequence check
 * through slaveLinkMessageHandle and forward the message through feginClient, and some also send a
 * reply through t809Manager; other IDs are handed entirely to slaveLinkMessageHandle or
 * t809SlaveLink1078Handle. Any exception is caught and logged, so one bad message does not escape
 * into the channel pipeline.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLink1078Handle;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ServerMessageHandler {
    private static final Logger logger = LoggerFactory.getLogger(T809ServerMessageHandler.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private T809SlaveLinkMessageHandle slaveLinkMessageHandle;
    @Autowired
    private T809SlaveLink1078Handle t809SlaveLink1078Handle;
    @Autowired
    private MsgUtil msgUtil;
    @Autowired
    private FeginClient feginClient;
    @Autowired
    private ChannelManager channelManager;
    /**
     * 809服务器消息处理
     *
     * @param ctx ChannelHandlerContext
     * @param msg T809Message
     */
    public void handle(ChannelHandlerContext ctx, T809Message msg) {
        try {
            // The head fields are read once here and reused by the log lines and by the replies
            // built below.
            Integer msgGnsscenterId = msg.getMsgHead().getMsgGNSSCenterId();
            String platId = msg.getMsgHead().getPlatId();
            String address = ctx.channel().remoteAddress().toString();
            Integer msgId = msg.getMsgHead().getMsgID();
            logger.info("T809从链路[{}|{}]接收到消息：{}",ctx.channel().remoteAddress().toString(), msg.getMsgHead().getMsgIdHex(),JSON.toJSONString(msg));
            // A null result means the plat id has no bound platform, so the channel is closed and
            // the message is dropped.
            T809PlatformParam platformParamInfo = t809Manager.getPlatformInfoByPlateId(platId);
            if (Objects.isNull(platformParamInfo)) {
                logger.error("{}|{}|{}未找到对应的绑定平台信息;自动关闭连接链路",address,msgGnsscenterId,String.format("0x%04X",msgId));
                ctx.channel().close();
                return;
            }
            //认证状态未通过时
            if (channelManager.checkBranchStatus(platId) && msgId != 0x9001) {
                logger.error("{}|{}|{}对应的平台从链路未认证成功;自动关闭连接链路",address,msgGnsscenterId,String.format("0x%04X",msgId));
                channelManager.invalidateBranchChannel(platId,3);
                return;
            }
            switch (msgId){
                case 0x9001:
                    slaveLinkMessageHandle.downConnectReq(msg,ctx.channel(),platformParamInfo);
                    break;
                case 0x9003:
                    //注销从连链路
                    BranchLogout branchLogout = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), BranchLogout.class);
                    int verifyCode = branchLogout.getVerifyCode();
                    // Order matters here: forward the logout, reply with 0x9004 on the branch,
                    // inform the main link with 0, invalidate the branch with code 4, then push
                    // the status message. The reply is sent before the invalidation below.
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    //发送应答
                    T809Message disconnectResp = msgUtil.getT809Message(0x9004, msgGnsscenterId);
                    t809Manager.sendToBranchByPlateId(disconnectResp, platformParamInfo.getId());

                    //注销上级平台主链路
                    t809Manager.t809UpDisconnectInform(platformParamInfo,0);
                    //置断链路认证状态
                    channelManager.invalidateBranchChannel(platformParamInfo.getId(),4);
                    logger.info("{}|{}上级平台注销从连链路！",address,msgGnsscenterId);
                    logger.error("{}|{}上级平台注销从连链路！",address,msgGnsscenterId);
                    //改变809通行状态
                    feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParamInfo.getId()));
                    logger.info("{}|{}上级平台注销从连链路，校验码异常(平台:{}|上级:{})！",address,msgGnsscenterId,platformParamInfo.getVerifyCode(),branchLogout.getVerifyCode());
                    break;
                case 0x9005:
                    // Here the head's message ID is passed to the sequence check, whereas the
                    // 0x9400/0x9C00 and 0x9600 cases pass the body's data type instead.
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, msg.getMsgHead().getMsgID(), msg.getMsgHead());
                    //转发消息
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    //发送应答
                    T809Message linkTestRsp = msgUtil.getT809Message(0x9006, msgGnsscenterId);
                    t809Manager.sendToBranchByPlateId(linkTestRsp, platformParamInfo.getId());
                    break;
                case 0x9007:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, msg.getMsgHead().getMsgID(), msg.getMsgHead());
                    //转发消息
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    //改变通行状态
                    feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParamInfo.getId()));
                    break;
                case 0x9101:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, msg.getMsgHead().getMsgID(), msg.getMsgHead());
                    //转发消息
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    break;
                case 0x9400:
                case 0x9C00:
                    // Both IDs share one path: the body is converted to BranchVehicleInfo, and its
                    // data type keys the sequence check.
                    BranchVehicleInfo vehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), BranchVehicleInfo.class);
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, vehicleInfo.getDataType(), msg.getMsgHead());
                    //转发消息
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    break;
                case 0x9200:
                    slaveLinkMessageHandle.downExgMsg(msg, platformParamInfo);
                    break;
                case 0x9102:
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, msg.getMsgHead().getMsgID(), msg.getMsgHead());
                    UpManageMsgRsp upManageMsgRsp = new UpManageMsgRsp();
                    // This is a direct cast, not a JSON conversion, so the body must already be a
                    // DownManageMsgReq. Any other type throws, lands in the catch below, and no
                    // reply is sent.
                    DownManageMsgReq downManageMsgReq = (DownManageMsgReq) msg.getMsgBody();
                    // Only the platform id and the start and end times come from input. The data
                    // type 0x1102, length 28, lost count 0, disconnect count 1 and disconnect time
                    // 10 are fixed.
                    upManageMsgRsp.setDataType(0x1102);
                    upManageMsgRsp.setDataLength(28);
                    upManageMsgRsp.setPlatformId(platformParamInfo.getPlatformId());
                    upManageMsgRsp.setStartTime(downManageMsgReq.getStartTime());
                    upManageMsgRsp.setEndTime(downManageMsgReq.getEndTime());
                    upManageMsgRsp.setLoseDymamicSum(0);
                    upManageMsgRsp.setDisconnectNum(1);
                    upManageMsgRsp.setDisconnectTime(10);
                    T809Message upManageMsgRspT809 = msgUtil.getT809Message(0x1102, msgGnsscenterId, upManageMsgRsp);
                    // Unlike the other replies, this one goes out on the main channel, not the
                    // branch.
                    t809Manager.sendMessageToMainChannel(upManageMsgRspT809,platformParamInfo.getId());
                    break;
                case 0x9300:
                    slaveLinkMessageHandle.downPltformMsg(msg,platformParamInfo);
                    break;
                case 0x9600:
                    BranchVehicleInfo appendage = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), BranchVehicleInfo.class);
                    slaveLinkMessageHandle.checkLoseMsgSn(platformParamInfo, appendage.getDataType(), msg.getMsgHead());
                    //转发消息
                    feginClient.sendMessage(msgUtil.getToPlateMsg(msg, platformParamInfo.getId()));
                    break;
                case 0x9500:
                    slaveLinkMessageHandle.downCtrlMsg(msg,platformParamInfo);
                    break;
                /*
                 * 实时音视频请求消息
                 * 音视频资料查询请求
                 * 实时视频回放请求
                 * 视频下载请求
                 */
                case 0x9800 :
                    // The four 1078 requests are handled entirely by t809SlaveLink1078Handle, with
                    // no sequence check or forwarding done here.
                    t809SlaveLink1078Handle.downRealvideoMsg(msg,platformParamInfo);
                    break;
                case 0x9900 :
                    t809SlaveLink1078Handle.downSearchMsg(msg,platformParamInfo);
                    break;
                case 0x9A00 :
                    t809SlaveLink1078Handle.downPlaybackMsg(msg,platformParamInfo);
                    break;
                case 0x9B00 :
                    t809SlaveLink1078Handle.downDownloadMsg(msg,platformParamInfo);
                    break;
                // IDs with no case here are dropped silently once they pass the platform and
                // authentication checks.
                default :
                    break;
            }
        } catch (Exception e) {
            // The log includes the remote address, the hex message ID, the message as JSON and the
            // exception.
            logger.error("{}|{}从链路异常:{}|{}",ctx.channel().remoteAddress().toString(), msg.getMsgHead().getMsgIdHex(), Objects.isNull(msg) ? "" : JSON.toJSONString(msg), e.getMessage(), e);
        }
    }
}
