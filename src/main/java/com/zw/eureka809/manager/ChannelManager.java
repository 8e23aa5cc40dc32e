/*
 * Tracks the state of each platform's main and branch links in two static concurrent maps keyed by
 * platform id. Each value is a ChannelInfo holding the Netty channel, close type, close time,
 * verify code and success time. Link handlers call the create and success methods to attach a
 * channel, closing an earlier channel whose remote address differs, and call the invalidate
 * methods to close a link and update status through T809Manager. Lookups consult T809Manager
 * first, so an id it does not know yields null and the caller returns false. A scheduled check
 * drops entries whose platform is gone or whose recorded close has aged past 30.
 */
package com.zw.eureka809.manager;

import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.queue.T809MessageQueue;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; the maps are static, so every instance in the JVM shares them.
 */
@Component
public class ChannelManager{

    /** 日志对象 */
    private static final Logger log = LoggerFactory.getLogger(ChannelManager.class);

    /**
     * Source of platform parameters and status updates; every lookup and invalidate method depends
     * on it.
     */
    @Autowired
    private T809Manager t809Manager;


    /** 主链路集合<br/> */
    private static Map<String,ChannelInfo> PLATFORM_MAIN_CHANNEL_IFNO = new ConcurrentHashMap<>();
    /** 从链路集合<br/> */
    private static Map<String,ChannelInfo> PLATFORM_BRANCH_CHANNEL_IFNO = new ConcurrentHashMap<>();


    /**
     * Synchronized so two callers cannot both pass the containsKey test for the same id; returns
     * false when an entry already exists. The check uses the parameter's id, while the put uses
     * the new ChannelInfo's platform id.
     */
    public synchronized boolean addMainChannelInfo(final T809PlatformParam platformParam){
        if(PLATFORM_MAIN_CHANNEL_IFNO.containsKey(platformParam.getId())){
            return false;
        }
        final ChannelInfo info = new ChannelInfo(platformParam);
        PLATFORM_MAIN_CHANNEL_IFNO.put(info.getPlatformId(),info);
        return true;
    }

    /**
     * Same as addMainChannelInfo but for the branch-link map; both methods share the instance
     * lock.
     */
    public synchronized boolean addBranchChannelInfo(final T809PlatformParam platformParam){
        if(PLATFORM_BRANCH_CHANNEL_IFNO.containsKey(platformParam.getId())){
            return false;
        }
        final ChannelInfo info = new ChannelInfo(platformParam);
        PLATFORM_BRANCH_CHANNEL_IFNO.put(info.getPlatformId(),info);
        return true;
    }

    /**
     * Returns null when T809Manager has no parameters for the id. Otherwise it returns the stored
     * entry, or a new ChannelInfo that getOrDefault does not insert. Changes to that new object
     * persist only if the caller puts it back, as the create and success methods do.
     */
    public ChannelInfo getMainChannelInfo(final String platformId){
        final T809PlatformParam platformParam = this.t809Manager.getT809PlatformParamByPlateId(platformId);
        if(Objects.isNull(platformParam)){
            return null;
        }
        return PLATFORM_MAIN_CHANNEL_IFNO.getOrDefault(platformId,new ChannelInfo(platformParam));
    }

    /**
     *
     * 方法说明:主链路创建链路时调用</br>
     * @param platformId
     * @param channel
     * @return
     */
    public Boolean createMainChannel(final String platformId,final Channel channel){
        final ChannelInfo info = this.getMainChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        // The old channel is closed only when its remote address differs from the new one. A
        // reconnect from the same address just has its reference overwritten below, with nothing
        // closed.
        if(Objects.nonNull(info.getChannel()) &&
                !Objects.equals(info.getChannel().remoteAddress().toString(),channel.remoteAddress().toString())){
            PLATFORM_MAIN_CHANNEL_IFNO.remove(platformId);
            info.getChannel().close();
        }
        // Resetting close type, verify code and success time to 0 marks the link as open but not
        // yet confirmed.
        info.setChannel(channel);
        info.setCloseType(0);
        info.setVerifyCode(0);
        info.setSuccessTime(0L);
        PLATFORM_MAIN_CHANNEL_IFNO.put(platformId,info);
        return Boolean.TRUE;
    }

    /**
     *
     * 方法说明:主链路创建链路时调用</br>
     * @param platformId
     * @return
     */
    public Boolean createMainChannel(final String platformId){
        // Variant with no channel: it records the link time and resets the same fields, leaving
        // any stored channel in place.
        final ChannelInfo info = this.getMainChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        info.setCloseType(0);
        info.setVerifyCode(0);
        info.setLinkTime(SystemTimeClock.nowSecondTimestamp());
        info.setSuccessTime(0L);
        PLATFORM_MAIN_CHANNEL_IFNO.put(platformId,info);
        return Boolean.TRUE;
    }

    /**
     * Called once a main link is confirmed; it stores the verify code and sets the success time to
     * now.
     */
    public Boolean successMainChannel(final String platformId,final Channel channel,final Integer verifyCode){
        final ChannelInfo info = this.getMainChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        if(Objects.nonNull(info.getChannel())){  //已存在主链路
            final String oldAddress = info.getChannel().remoteAddress().toString();
            final String nowAddress = channel.remoteAddress().toString();
            if(!Objects.equals(oldAddress,nowAddress)){
                log.error("{}-已存在主链路链路:{} 将自动关闭连接,保留新链路:{}",platformId,oldAddress,nowAddress);
                // The old channel is also unmapped in T809Manager before it is closed, which
                // createMainChannel does not do. The entry is put back at the end with the new
                // channel.
                PLATFORM_MAIN_CHANNEL_IFNO.remove(platformId);
                this.t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }
        info.setChannel(channel);
        info.setCloseType(0);
        info.setVerifyCode(verifyCode);
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());
        PLATFORM_MAIN_CHANNEL_IFNO.put(platformId,info);
        return Boolean.TRUE;
    }
    /**
     * Branch counterpart of successMainChannel; it leaves the verify code untouched.
     */
    public Boolean successBranchChannel(final String platformId,final Channel channel){
        final ChannelInfo info = this.getBranchChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        if(Objects.nonNull(info.getChannel())){  //已存在从链路
            final String oldAddress = info.getChannel().remoteAddress().toString();
            final String nowAddress = channel.remoteAddress().toString();
            if(!Objects.equals(oldAddress,nowAddress)){
                log.error("{}-已存在从链路链路:{} 将自动关闭连接,保留新链路:{}",platformId,oldAddress,nowAddress);
                PLATFORM_BRANCH_CHANNEL_IFNO.remove(platformId);
                this.t809Manager.removeChannelToPlatformId(info.getChannel());
                info.getChannel().close();
            }
        }
        info.setChannel(channel);
        info.setCloseType(0);
        info.setSuccessTime(SystemTimeClock.nowSecondTimestamp());
        PLATFORM_BRANCH_CHANNEL_IFNO.put(platformId,info);
        return Boolean.TRUE;
    }

    public ChannelInfo getBranchChannelInfo(final String platformId){
        final T809PlatformParam platformParam = this.t809Manager.getT809PlatformParamByPlateId(platformId);
        if(Objects.isNull(platformParam)){
            return null;
        }
        return PLATFORM_BRANCH_CHANNEL_IFNO.getOrDefault(platformId,new ChannelInfo(platformParam));
    }

    /**
     * 方法说明:从链路关闭,</br>
     * @param platformId
     * @param type
     * @return
     */
    public boolean invalidateBranchChannel(final String platformId,final int type){
        // These run before the lookup, so T809Manager is told of the close and the branch status
        // is set to 0 even for an unknown platform, which then returns false.
        this.t809Manager.noticBranchClose(platformId); //立即关闭从链路开关
        this.t809Manager.updateBranchStatus(platformId,0,true);
        final ChannelInfo info =this.getBranchChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        // Types below 9 only record close time and type and close the channel, returning true with
        // the entry still mapped; selfCheck later removes it. Types of 9 or more, or a missing
        // channel, fall through to immediate removal and logging.
        if(type<9){
            this.getBranchChannelInfo(platformId).setCloseTime(SystemTimeClock.nowSecondTimestamp());
            this.getBranchChannelInfo(platformId).setCloseType(type);
            if(Objects.nonNull(info.getChannel())){
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }

        // Reached with a null channel when the type is below 9 and no channel was stored; the
        // entry is dropped either way.
        this.t809Manager.removeChannelToPlatformId(info.getChannel());
        PLATFORM_BRANCH_CHANNEL_IFNO.remove(platformId);
        final T809PlatformParam platform = this.t809Manager.getT809PlatformParamByPlateId(platformId);
        if(Objects.nonNull(platform)){

            String reasion = "异常链路关闭。";
            //关闭类型
            switch (info.getCloseType()){
                case 1: //停用转发
                    reasion="平台停用转发服务";
                    break;
                case 2:
                    reasion = "平台通知断开从链路";
                    break;
                case 3:
                    reasion = "平台转发服务已停止，断开链路";
                    break;
                case 4:
                    reasion ="上级平台注销从链路请求，断开链路";
                    break;

            }

            String channelAddress = "";
            if(Objects.nonNull(info.getChannel())){
                channelAddress = info.getChannel().remoteAddress().toString();
            }

            // Number of messages still queued for this platform, logged so the close shows how
            // much data is pending.
            final int waitCount = T809MessageQueue.getQueueNewCount(platformId);


            log.error("{}-从链路关闭连接:{},{}|{};待发送数据:{};reason:{}",platform.getPlatformName(),channelAddress,platformId,info.getCenterId(),waitCount,reasion);
        }
        return Boolean.TRUE;
    }


   /**
    * 方法说明:周期链路</br>
    */
    @Scheduled(fixedDelay = 30000L)
    private void selfCheck(){
        // Spring runs this 30000 ms after the previous run finishes. Removing entries while
        // iterating over ConcurrentHashMap values is allowed because its iterators are weakly
        // consistent.
        final long nowTime = SystemTimeClock.nowSecondTimestamp();

        /** 周期主链路*/
        PLATFORM_MAIN_CHANNEL_IFNO.values().stream().forEach(info -> {
            // Uses getPlatformInfoByPlateId, a different lookup from the one the getters use; a
            // null result removes the entry and closes its channel.
            final T809PlatformParam platformParam = this.t809Manager.getPlatformInfoByPlateId(info.getPlatformId());
            if(Objects.isNull(platformParam)){
                PLATFORM_MAIN_CHANNEL_IFNO.remove(info.getPlatformId());
                if(Objects.nonNull(info.getChannel())){
                    info.getChannel().close();
                }
                return;
            }

            if(info.getCloseType()>0){
                // Entries with a recorded close type expire once now minus closeTime exceeds 30. A
                // closeTime of 1000 expires at now 1031 but not at 1030, so that entry waits for a
                // later run.
                if(nowTime-info.getCloseTime()>30){
                    PLATFORM_MAIN_CHANNEL_IFNO.remove(info.getPlatformId());
                    if(Objects.nonNull(info.getChannel())){
                        info.getChannel().close();
                    }
                    return;
                }
            }
        });


        /** 周期从链路*/
        PLATFORM_BRANCH_CHANNEL_IFNO.values().stream().forEach(info -> {
            // Same two checks as the main-link loop, applied to branch links.
            final T809PlatformParam platformParam = this.t809Manager.getPlatformInfoByPlateId(info.getPlatformId());
            if(Objects.isNull(platformParam)){
                PLATFORM_BRANCH_CHANNEL_IFNO.remove(info.getPlatformId());
                if(Objects.nonNull(info.getChannel())){
                    info.getChannel().close();
                }
                return;
            }
            if(info.getCloseType()>0){
                if(nowTime-info.getCloseTime()>30){
                    PLATFORM_BRANCH_CHANNEL_IFNO.remove(info.getPlatformId());
                    if(Objects.nonNull(info.getChannel())){
                        info.getChannel().close();
                    }
                    return;
                }
            }
        });


    }

    /**
     * 方法说明:主链路关闭</br>
     * @param platformId
     * @param type      关闭类型 0服务关闭,除上级平台注销主链路请求 9
     */
    public boolean invalidateMainChannel(final String platformId,final int type){
        // The send status is closed before any lookup, so this applies even to unknown platforms.
        PublicVariable.closeT809SendStatus(platformId);
        final T809PlatformParam platform = this.t809Manager.getT809PlatformParamByPlateId(platformId);
        // Unknown platform: the entry is removed, main status is set to 0 and true is returned
        // without closing any channel.
        if(Objects.isNull(platform)){
            PLATFORM_MAIN_CHANNEL_IFNO.remove(platformId);
            this.t809Manager.updateMainStatus(platformId,0,Boolean.TRUE);
            return Boolean.TRUE;
        }

        switch (platform.getMainStatus()){

            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                this.t809Manager.updateMainStatus(platformId,0,Boolean.TRUE);



                break;

        }
        // Main status is set to 0 here whatever the platform's current main status is.
        this.t809Manager.updateMainStatus(platformId,0,Boolean.TRUE);

        final ChannelInfo info =this.getMainChannelInfo(platformId);
        if(Objects.isNull(info)){
            return Boolean.FALSE;
        }
        // Same split as invalidateBranchChannel: below 9, the close is recorded and the channel
        // closed, leaving the entry for selfCheck. At 9 or above, or with no channel, the entry is
        // removed now.
        if(type<9){
            this.getMainChannelInfo(platformId).setCloseTime(SystemTimeClock.nowSecondTimestamp());
            this.getMainChannelInfo(platformId).setCloseType(type);
            if(Objects.nonNull(info.getChannel())){
                info.getChannel().close();
                return Boolean.TRUE;
            }
        }


        this.t809Manager.removeChannelToPlatformId(info.getChannel());

        PLATFORM_MAIN_CHANNEL_IFNO.remove(platformId);

        String reasion = "异常链路关闭，稍后自动连接。";
        //关闭类型
        switch (info.getCloseType()){
            case 1: //停用转发
                reasion="平台停用转发服务";
                this.t809Manager.updateMainClientStatus(platformId,0);
                this.t809Manager.updateMainStatus(platformId,0,true);  //  停用后 为未启用

                break;
            case 2:
                reasion = "平台注销主链路";
                this.t809Manager.updateMainClientStatus(platformId,0);
                this.t809Manager.updateMainStatus(platformId,0,true);  //  停用后 为未启用

                break;
            case 3:
                reasion = "程序内部自动关闭链路";
                break;
        }

        String channelAddress = "";
        if(Objects.nonNull(info.getChannel())){
            channelAddress = info.getChannel().remoteAddress().toString();
        }

        final int waitCount = T809MessageQueue.getQueueNewCount(platformId);


        log.error("{}-主链路关闭连接:{},{}|{};待发送数据:{};reason:{}",platform.getPlatformName(),channelAddress,platformId,info.getCenterId(),waitCount,reasion);
        return Boolean.TRUE;
    }


    /**
     * Returns false only when a branch entry exists with a close type of 0 or below and a channel
     * attached, that is, a live link not yet closed. Unknown platforms, closed links and links
     * without a channel all give true.
     */
    public boolean checkBranchStatus(final String platformId){
        final ChannelInfo channelInfo = this.getBranchChannelInfo(platformId);

        if(!Objects.isNull(channelInfo)){

            if(channelInfo.getCloseType()<=0 && !Objects.isNull(channelInfo.getChannel())){ //未回复上级从链路注销消息,或未关闭从链路
                return false;
            }
        }
        return true;
    }

}
