/*
 * Routes platform messages read from Kafka to the upstream T809 main link. Each Message's data
 * becomes a T809Message, and its header is filled from the platform record found by desc's
 * T809PlatId. When the main link cannot take messages, the message goes to T809MessageQueue
 * instead. Otherwise locationHandle handles 0x1202 location data inside 0x1200 messages: fixes
 * older than the link's success time go to ReUpGpsInfoManager. Every other message is sent on the
 * main channel.
 */
package com.zw.eureka809.handle.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PlatformMessageHandle {

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private ChannelManager channelManager;

    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;

    /**
     * Messages whose platform cannot be found, or whose found record has a different id, are
     * dropped without logging.
     */
    public void handle(Message message){
        MsgDesc msgDesc=message.getDesc();
        //转换成T809Message
        T809Message t809Message= JSON.parseObject(JSON.toJSONString(message.getData()),T809Message.class);
        T809PlatformParam platForm=t809Manager.getPlatformInfoByPlateId(msgDesc.getT809PlatId());
        //校验平台是否存在
        if(Objects.isNull(platForm)||!Objects.equals(platForm.getId(),msgDesc.getT809PlatId())){
            return ;
        }
        String plateId=platForm.getId();
        //GnssCenterId String ServerIP
        int centerId=platForm.getCenterId();
        String mainIp=platForm.getIp();
        // The header values come from the platform configuration and overwrite whatever the
        // producer set, so the upstream side sees this platform's center id, IP and id.
        t809Message.getMsgHead().setMsgGNSSCenterId(centerId);
        t809Message.getMsgHead().setServerIp(mainIp);
        t809Message.getMsgHead().setPlatId(plateId);
        //判断链路是否存在
        if(!t809Manager.isSendMessageToMainChannel(plateId)){
            //平台链路不存在，分发队列
            T809MessageQueue.sendMsg( t809Message);
            return;
        }
        // A true result means locationHandle has already sent or deferred the message. Skipping
        // the send below prevents a second send.
        if(locationHandle(t809Message,platForm,msgDesc)){
            return;
        }
        t809Manager.sendMessageToMainChannel(t809Message,plateId);
    }

    /**
     * Returns false only for messages that are not 0x1200/0x1202, leaving them to the caller.
     * Every location message returns true, either sent here or handed to the re-upload manager.
     */
    private boolean locationHandle(T809Message t809Message,T809PlatformParam platform,MsgDesc msgDesc){
        // 仅处理0x1200消息中的0x1202定位数据
        if(!Objects.equals(t809Message.getMsgHead().getMsgID(),0x1200)){
            return Boolean.FALSE;
        }
        MainVehicleInfo mainVehicleInfo= JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()),MainVehicleInfo.class);
        if(!Objects.equals(mainVehicleInfo.getDataType(),0x1202)){
            return Boolean.FALSE;
        }
        String plateId=platform.getId();
        ChannelInfo channelInfo=channelManager.getMainChannelInfo(plateId);
        T809GpsInfo info=JSON.parseObject(JSONObject.toJSONString(mainVehicleInfo.getData()),T809GpsInfo.class);
        // A missing GPS block or an empty location time falls through to a normal send.
        if(Objects.nonNull(info.getGps())){
            if(StringUtils.isNotEmpty(info.getGps().getLocationTime())){
                Long gpsTimeL= DateTimeUtil.convertToSecondTimestamp(info.getGps().getLocationTime());
                // The location time is converted to seconds and compared with the stored success
                // time. For example, with successTime 1000100 a fix at 1000000 is deferred, while
                // one at 1000200 is sent. The default successTime of 0 defers nothing.
                if(gpsTimeL<channelInfo.getSuccessTime()){
                    reUpGpsInfoManager.addGpsInfo(mainVehicleInfo,msgDesc.getT809PlatId(),msgUtil,platform.getProtocolType());
                    return Boolean.TRUE;
                }
            }
        }
        // Sends fixes that are newer than the link's success time, or that carry no usable time.
        t809Manager.sendMessageToMainChannel(t809Message,plateId);
        return Boolean.TRUE;
    }
}
