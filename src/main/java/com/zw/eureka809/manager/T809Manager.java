/*
 * Holds the runtime state of each 809 platform and drives its main and branch links. Platform
 * parameters are loaded from the database on demand into an in-memory map, and a marker entry
 * records ids that have no row. The lifecycle calls (start or close the server, start or stop the
 * main client, open the Kafka consumer) update that map, the database through T809SettingDao and
 * the channel state through ChannelManager, and most of them send a platform status message
 * through the Feign client. Outgoing messages go to the main channel when it is active, writable
 * and not closing; otherwise T809 messages are queued in T809MessageQueue, while branch sends are
 * never queued. Many methods rely on getPlatformInfoByPlateId, which hides stopped or pausing
 * platforms, so the order in which statuses are set matters.
 */
package com.zw.eureka809.manager;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.alibaba.fastjson.JSON;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.zw.common.config.kafka.KafkaConfig;
import com.zw.common.domain.instruct.DeviceInstruct;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t808.T808Message;
import com.zw.common.domain.t808.T808MsgHead;
import com.zw.common.domain.t809.PlatformStatusInfoVto;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatForm;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchClose;
import com.zw.common.domain.t809.body.MainLogout;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.executor.TCPClientExecutor;
import com.zw.common.paasenum.MessageSendTypeEnum;
import com.zw.common.queue.KafkaProducerQueue;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.config.SlaveConfig;
import com.zw.eureka809.dao.T809SettingDao;
import com.zw.eureka809.domain.ChannelInfo;
import com.zw.eureka809.domain.PlatformInfo;
import com.zw.eureka809.domain.ReUpGpsInfo;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.handle.t809.T809ClientMessageHandler;
import com.zw.eureka809.kafka.ConsumerThread;
import com.zw.eureka809.protocol.coder.factory.T809ClientHandler;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataEncoder;
import com.zw.eureka809.queue.T809MessageQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @Description 平台管理器
 **/
@Component
public class T809Manager extends Manager {


    private static final Logger log = LoggerFactory.getLogger(T809Manager.class);

    @Autowired
    private KafkaProducerQueue producerQueue;

    @Autowired
    private PlatformMessageHandle handle;
    // 缓存所有平台参数信息
    private Map<String, T809PlatForm> PLATFORM_INFO_CACHE = new ConcurrentHashMap<>();

    /**
     * 通道地址关联平台id
     */
    // channelAddress:platformId
    private  LoadingCache<String, String> CHANNEL_TO_PLATFORM_CACHE;

    /**
     * Maps "host:centerId" keys, and bare centerId keys for platforms without specific branch IPs,
     * to platform ids. addHostClientCache fills it and invalidateHostClientCache clears it per
     * platform. It is static, so every instance shares it, unlike the parameter map and the
     * address cache above.
     */
    private static Map<String, String> PLATFORM_HOST_CENTER_CACHE = new ConcurrentHashMap<>();

    // 平台重发消息时的锁状态
    private static Set<String> REISSUE_MESSAGE_STATUS = new ConcurrentHashSet<>();

    @Autowired
    private ChannelManager channelManager;

    public ChannelManager getChannelManager() {

        return channelManager;
    }

    @Autowired
    private MsgUtil msgUtil;
    //主链路
    @Autowired
    private MainLinkHandler mainLinkHandler;
    @Autowired
    private SystemCache systemCache;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private T809ClientMessageHandler clientMessageHandler;
    @Autowired
    private T809SettingDao t809SettingDao;
    @Autowired
    private SlaveConfig slaveConfig;
    @Autowired
    private KafkaConfig kafkaConfig;
    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;
    @Autowired
    private ReUpGpsInfoManager reUpGpsInfoManager;


    /**
     * Holds, per platform, the second-level timestamp of the last congestion log, so
     * isSendMessageToMainChannel logs at most once every 30 seconds.
     */
    private static Map<String, Long> PLATFROM_BLOCKING_TIME = new ConcurrentHashMap<>();

    /**
     * 获取所有启用的809平台列表
     *
     * @return
     */
    public List<T809PlatForm> getAllPlatformList() {
        List<T809PlatForm> t809PlatFormList = new ArrayList<>();
        // Only platforms whose main link is not stopped and whose main client status is 1 are
        // returned; cached entries with null parameters are skipped.
        PLATFORM_INFO_CACHE.values().stream().forEach(value -> {
            if (Objects.nonNull(value.getPlatformParam())) {
                // 主链路未停止，且主链路客户端状态为1
                if (!value.getPlatformParam().isStopMain() && Objects.equals(value.getPlatformParam().getMainClient(), 1)) {
                    t809PlatFormList.add(value);
                }
            }
        });
        return t809PlatFormList;
    }

    /**
     * 获取所有启用的809平台id列表
     *
     * @return
     */
    public List<String> getAllPlatformIdList() {
        List<String> t809PlatFormList = new ArrayList<>();
        // Built on getAllPlatformList, so the same filter applies; each id is read from the
        // platform parameters, not from the map key.
        getAllPlatformList().stream().forEach(value -> {
            t809PlatFormList.add(value.getPlatformParam().getId());
        });
        return t809PlatFormList;
    }

    /**
     * 移除通道信息
     *
     * @param channel
     */
    public void removeChannelToPlatformId(Channel channel) {
        // Channels without a remote address are ignored, because the cache is keyed by
        // remoteAddress().toString().
        if (Objects.isNull(channel) || Objects.isNull(channel.remoteAddress())) {
            return;
        }
        CHANNEL_TO_PLATFORM_CACHE.invalidate(channel.remoteAddress().toString());
    }

    // 队列执行历史位置补传
    public void toQueueT809UpEexMsgHistoryLocation(String plateId) {
        // Sends only when the main channel can send right now and the platform is usable; these
        // early returns happen before clear, so buffered points are left untouched.
        try {

            // 获取平台信息
            T809PlatformParam platformParam = getPlatformInfoByPlateId(plateId);
            // 主链路不可发送或平台信息不存在，不发送历史位置
            if (!isSendMessageToMainChannel(plateId)|| Objects.isNull(platformParam)) {
                return;
            }
            // 最后记录时间距今超过3秒，不补传
            long nowTime = SystemTimeClock.nowSecondTimestamp();
            long lastTime=reUpGpsInfoManager.getLastTimeByPlateId(plateId);
            // Runs only while the plate's last record is recent: with lastTime 100, a call at 103
            // proceeds (103-100=3 is not greater than 3), but a call at 104 returns.
            if(nowTime -lastTime>3){
                return;
            }
            // 缓存中获取平台补传数据
            Map<String, ReUpGpsInfo> infoMap = reUpGpsInfoManager.getReInfo(plateId);
            // clear runs before the emptiness check, so every call that passes the checks above
            // clears the plate's buffer once it has been read.
            reUpGpsInfoManager.clear(plateId);
            // 缓存中不存在数据，不发送
            if (Objects.isNull(infoMap) || infoMap.keySet().isEmpty()) {
                return;
            }
            // 逐条上传补传位置
            infoMap.keySet().stream().forEach(infoId -> {

                try {

                     ReUpGpsInfo reUpGpsInfo = infoMap.get(infoId);
                    ReGpsInfo reGpsInfo = reUpGpsInfo.getGpsInfoList();
                    if (Objects.nonNull(reGpsInfo)) {
                        // 组装车辆动态信息
                        MainVehicleInfo vehicleInfo = new MainVehicleInfo();
                        vehicleInfo.setVehicleNo(reUpGpsInfo.getVehicleNo());
                        vehicleInfo.setVehicleColor(reUpGpsInfo.getVehicleColor());
                        vehicleInfo.setDataType(reUpGpsInfo.getDataType());
                        // The typed GPS object is written to JSON text and parsed back into a
                        // fastjson JSONObject for the vehicle data field.
                        vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(reGpsInfo)));
                        T809Message t809Message = msgUtil.getT809Message(4608, vehicleInfo);
                        // 设置平台id-发送第三方使用
                        t809Message.getMsgHead().setPlatId(plateId);
                        // 设置GNSS 中心ID
                        t809Message.getMsgHead().setMsgGNSSCenterId(platformParam.getCenterId());
                        // These messages go to T809MessageQueue instead of straight to the
                        // channel, and the platform id, center id and protocol type set above
                        // travel with them in the head.
                        t809Message.getMsgHead().setProtocolType(platformParam.getProtocolType());
                        // 发送上报位置数据
                        T809MessageQueue.sendMsg(t809Message);
                    }
                } catch (Exception e) {
                    log.error("组装补传809消息异常:{}", e.getMessage(), e);
                }
            });
        } catch (Exception ex) {
            log.error("组装补传809消息异常:{}", ex.getMessage(), ex);
        }
    }


    /**
     * 通过平台id获取平台参数信息
     */
    public T809PlatformParam getT809PlatformParamByPlateId(String plateId) {

        // 在字典中通过id获取平台
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        // Unlike getPlatformInfoByPlateId, this makes no stop or pause check, so callers that must
        // act on paused platforms (startT809Main, updateMainStatus, noticBranchClose) use this
        // one.
        T809PlatForm t809PlatForm = getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            return null;
        }
        return  t809PlatForm.getPlatformParam();
    }

    /**
     * 通过平台id，获取平台参数
     *
     * @param plateId
     * @return
     */
    public T809PlatformParam getPlatformInfoByPlateId(String plateId) {

        // 在字典中通过id获取平台
        if (StringUtils.isBlank(plateId)) {
            return null;
        }
        // Returns parameters only for platforms usable for link work: null for blank ids, unknown
        // ids, stopped main links and main client status 2.
        T809PlatForm t809PlatForm = getT809PlatFormByPlatId(plateId);
        if (Objects.isNull(t809PlatForm)) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            return null;
        }
        T809PlatformParam info = t809PlatForm.getPlatformParam();
        if (Objects.isNull(t809PlatForm.getPlatformParam())) {
            log.info("平台:{},未找到平台绑定关系", plateId);
            return info;
        } else if (info.isStopMain()) {
            // A stopped platform is evicted from the map, so the next lookup reloads it from the
            // database and sees any change to its stop flag.
            log.info("平台:{}|{}|{},主链路服务已暂停服务.", plateId, info.getPlatformName(), info.getCenterId());
            // 清理字典信息
            PLATFORM_INFO_CACHE.remove(plateId);
            return null;
        }else if(Objects.equals(info.getMainClient(),2)){
            // 主链路服务正在暂停服务中
            log.info("平台:{}|{}|{},主链路服务正在暂停服务中.", plateId, info.getPlatformName(), info.getCenterId());
            // Status 2 is set by stopT809Main, so a platform being paused stops resolving here
            // while its entry stays in the map.
            return null;
        }
        return info;

    }

    /**
     * 开始809服务
     *
     * @param platId
     */
    public void startT809Server(String platId) {
        // The database is switched to open first, and the platform is then reloaded with
        // isRefreshDB true, so the cached copy reflects the row just updated rather than an older
        // cached entry.
        try {
            // 数据库修改服务状态状态:正常
            t809SettingDao.updateOpenService(platId);
            // 获取平台信息
            T809PlatForm platForm = getT809PlatFormByPlatId(platId, true);
            if (Objects.isNull(platForm)) {
                return;
            }
            // 设置状态，写入缓存
            platForm.getPlatformParam().setServerStatus(1);
            // The object returned by the reload is the one already stored under platId, so this
            // put keeps the same entry, now with server status 1.
            PLATFORM_INFO_CACHE.put(platId, platForm);
            // 生成平台状态改变日志
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 通过平台ID,默认从缓存获取
     *
     * @param platId
     * @return
     */
    public T809PlatForm getT809PlatFormByPlatId(String platId) {
        return getT809PlatFormByPlatId(platId, false);
    }

    /**
     * 通过平台ID获取平台信息
     *
     * @param platId 平台id
     * @return
     */
    public T809PlatForm getT809PlatFormByPlatId(String platId, Boolean isRefreshDB) {
        if (StringUtils.isBlank(platId)) {
            return null;
        }
        // With isRefreshDB false, a cached entry is returned, and an empty marker yields null
        // without touching the database; with true, the database is always read.
        if (!isRefreshDB) {
            T809PlatForm t809PlatForm = PLATFORM_INFO_CACHE.get(platId);
            if (Objects.nonNull(t809PlatForm)) {
                if (!t809PlatForm.isEmptyPlatform()) {
                    return t809PlatForm;
                } else {
                    return null;
                }
            }
        }
        try {
            // 缓存数据库中数据
            List<T809PlatformParam> platformParamList = t809SettingDao.getPlatFrom(platId, null);
            // When several rows come back, only the first one is cached.
            if (CollectionUtils.isEmpty(platformParamList)) {
                // Negative caching: an id with no database row gets an empty-marker entry, so
                // later cache-first lookups return null without another query until the entry is
                // removed or refreshed.
                PLATFORM_INFO_CACHE.put(platId, new T809PlatForm(true));
                return null;
            } else {
                // 缓存数据库信息
                putT809PlatformParam(platformParamList.get(0));
            }

        } catch (Exception e) {
            // On a database error nothing new is cached for the id, so the next call queries
            // again.
            log.error("{}-加载数据库数据异常", platId, e);
            return null;
        }
        // 从缓存中获取数据
        return PLATFORM_INFO_CACHE.get(platId);
    }


    /**
     * 关闭809服务，断开主从链路并清理平台缓存
     *
     * @param platId 平台ID
     */
    public void closeT809Server(String platId) {
        // Steps run in order. Sending stops before the channels are invalidated, then the database
        // and the host cache follow, and the main client is set to 0 while the map entry still
        // exists, since updateMainClientStatus writes through PLATFORM_INFO_CACHE. If a step
        // throws, the rest are skipped, but the finally block still evicts the platform and sends
        // a status message.
        try {

            // 停止发送
            PublicVariable.closeT809SendStatus(platId);
            // 通道发送断开连接关闭所有通道
            channelManager.invalidateMainChannel(platId, 1);
            // Both links are invalidated with close type 1, whereas stopT809Main uses 2 and
            // touches the main link only.
            channelManager.invalidateBranchChannel(platId, 1);
            // 更新数据库
            t809SettingDao.updateAllStatus(platId);
            // 清理平台ip缓存
            invalidateHostClientCache(platId);
            // 将平台客户端设为不可用
            updateMainClientStatus(platId, 0);
            // 清理消息队列消息,这个方法必须放在KAKFA消费线程暂停时处理
            T809MessageQueue.invalidateMessageByPlatformId(platId);
        } catch (Exception ex) {
            log.error("关闭服务[{}]异常:{}", platId, ex.getMessage(), ex);
        } finally {
            // 清理平台服务，重新获取信息
            PLATFORM_INFO_CACHE.remove(platId);
            // 生成平台状态改变日志
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platId));
        }
    }

    /**
     * 开启809 kakfa消息接收发送
     *
     * @param plateId
     * @param centerId
     * @param isInitLocationCount
     */
    public void openT809KafkaThread(String plateId, int centerId, Boolean isInitLocationCount) {
        // Returns without doing anything when T809MessageQueue disallows Kafka reads for this
        // platform. Otherwise it closes the send status, blocks the calling thread for 3 seconds,
        // and then starts a new consumer.
        try {
            // 不允许获取kafka消息时，不操作
            if (!T809MessageQueue.isAllowGetKafka(plateId)) {
                return;
            }
            // 清理平台发送状态
            PublicVariable.closeT809SendStatus(plateId);
            // 留时间等待接收线程清理
            TimeUnit.SECONDS.sleep(3);
            // 重新加载平台对象参数位置类型
            if (isInitLocationCount) {
                SystemCache.initLoncationCount(plateId);
            }
            // 添加kakfa 线程工作状态
            PublicVariable.addGetkafkaStatusWork(plateId);
            // 启动线程，获取kafka数据并发送809发送队列中
            // 定义线程名称
            String runnableName = "GET_KAFKA_T809_" + plateId + "_" + centerId + "_" + DateTimeUtil.getNowTimeToyymmddhhmmss();
            // 初始化消费者队列对象
            ConsumerThread consumerThread = new ConsumerThread(kafkaConfig, plateId, handle, runnableName);
            // 启动线程
            f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, consumerThread);
            // The thread name combines the plate id, the center id and the current time to the
            // second; the same string is handed to the pool together with the runnable.
            log.info("线程:{} 开启,开始获取kafka消费数据", runnableName);
        } catch (Exception ex) {
            log.error("开启809({})发送消息信息异常:{}", plateId, ex.getMessage(), ex);
        }
    }


    /**
     * 通过ip地址与总连接中心Id，获取平台id
     *
     * @param host 地址
     * @param centerId 中心id
     * @return
     */
    public String getPlatformIdByHostAndCenterId(String host, Integer centerId) {
        // 优先按ip与中心id获取，不存在时按中心id获取
        String key = host + ":" + centerId;
        // Example: host h with centerId 7 looks up "h:7", then "7" if that is absent, and then
        // gives an empty string, never null. The fallback lookup is evaluated on every call.
        return PLATFORM_HOST_CENTER_CACHE.getOrDefault(key, PLATFORM_HOST_CENTER_CACHE.getOrDefault(String.valueOf(centerId), ""));
    }

    /**
     * 作为客户端服务，生成主链路服务链接
     *
     * @param plateId 创建主通道
     */
    public boolean createMainLinking(String plateId) {
        // 获取平台信息
        T809PlatformParam platformParam = getPlatformInfoByPlateId(plateId);

        // Only usable platforms get a channel. Afterwards the main status becomes 11, which
        // isAllowMainLink treats as waiting for login with a 20-second limit, and a status message
        // is sent.
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        //  初始化通道信息
        channelManager.createMainChannel(plateId);
        // 修改数据库
        updateMainStatus(plateId, 11, true);
        return true;
    }

    /**
     * 更新主通道
     *
     * @param plateId 平台id
     * @param channel 通信通道
     * @return
     */
    public boolean updateMainChannel(String plateId, Channel channel) {
        // 获取平台信息
        T809PlatformParam platformParam = getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        // 更新通道
        if (channelManager.createMainChannel(plateId, channel)) {
            // The address mapping is stored only when ChannelManager accepts the channel, so
            // getPlateIdByChannel resolves this connection only after a successful update.
            setPlateChannel(channel.remoteAddress().toString(), plateId);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 平台登录成功，更新主链路信息，设置可以发送消息
     *
     * @param plateId 平台id
     * @param channel 主链路通道
     * @param verifyCode 账户验证码
     */
    public void loginSuccess(String plateId, Channel channel, Integer verifyCode) {
        // 通过平台id，获取平台信息
        T809PlatformParam platformParam = getPlatformInfoByPlateId(plateId);

        // An unusable platform (unknown, stopped or pausing) gets its channel closed rather than
        // registered. On success, the channel and verify code are stored, and main status 1 sends
        // a linked notice if the status changed.
        if (Objects.isNull(platformParam)) {
            // 平台不存在，关闭通道
            channel.close();
            return;
        }
        // 成功建立主链路连接，存储通道
        channelManager.successMainChannel(plateId, channel, verifyCode);
        // 更新数据库信息（主链路状态：链路建立）
        updateMainStatus(plateId, 1, true);
    }

    /**
     * 生成主从链路链接状态变更通知
     *
     * @param platformInfo 平台信息
     * @param linkType 变更链路（主-1；从-2）
     * @param linkStatus 变更后链路状态（未链接-0；已链接-1）
     */
    public void noticPlatformStatusInfo(T809PlatformParam platformInfo, int linkType, int linkStatus) {
        // Wraps a PlatformStatusInfoVto in a T808-shaped Message. The same message id is set on
        // both the description and the T808 head, the monitor id is a fixed string, and the send
        // type is TO_FLINK. linkType 1 means main and 2 means branch; linkStatus 1 means linked
        // and 0 not linked, as passed by updateMainStatus and updateBranchStatus.
        PlatformStatusInfoVto statusVto = new PlatformStatusInfoVto();
        statusVto.setLinkStatus(linkStatus);
        statusVto.setLinkType(linkType);
        statusVto.setPlatformId(platformInfo.getId());
        statusVto.setPlatformName(platformInfo.getPlatformName());
        // 数据头描述
        MsgDesc desc = new MsgDesc();
        desc.setMonitorId("jtt_809_link_status_temp_monitor_id");
        desc.setT809PlatId(platformInfo.getId());
        desc.setSendType(MessageSendTypeEnum.TO_FLINK.value);
        desc.setMsgID(49161);

        Message message = new Message();
        T808Message t808Message = new T808Message();
        t808Message.setMsgBody(statusVto);
        T808MsgHead msgHead = new T808MsgHead();
        msgHead.setMsgID(49161);
        t808Message.setMsgHead(msgHead);
        message.setDesc(desc);
        message.setData(t808Message);
        // 生成平台状态改变日志
        feginClient.sendMessage(message);
    }

    /**
     * 启动809主链路客户端
     */
    public synchronized void startT809Main(String plateId) {

        try {
            // Synchronized with startT809Client on this bean, so starts do not interleave. It uses
            // the unfiltered lookup because a platform paused by stopT809Main has main client 2
            // and would be hidden by getPlatformInfoByPlateId.
            T809PlatformParam platformParam = getT809PlatformParamByPlateId(plateId);
            // Order matters below. Main client 1 is set before addMainChannelInfo and
            // isAllowMainLink, because paths that call getPlatformInfoByPlateId get null while the
            // client status is 2. Status 10 falls to the default branch of isAllowMainLink, which
            // allows the link.
            if (Objects.isNull(platformParam)) {
                return;
            }
            // 主链路设置：链路建立中
            updateMainStatus(plateId, 10, true);
            // 主链路客户端设置：工作
            updateMainClientStatus(plateId, 1);
            // 添加主链路客户端，通道开启通道状态正常
            if (!channelManager.addMainChannelInfo(platformParam)) {
                // When ChannelManager refuses the channel info, no client is started, and the
                // statuses stay at 10 and 1.
                return;
            }
            // 判断是否允许创建主链路
            if (isAllowMainLink(plateId)) {
                // 启动客户端
                startT809Client(platformParam);
            }

        } catch (Exception ex) {
            log.error("开启809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 809主链路客户端停止
     *
     * @param plateId
     */
    public void stopT809Main(String plateId) {

        // The logout goes out first, while the main client status is still 1; if the channel
        // cannot send, sendMessageToMainChannel queues it instead. Only then is sending stopped,
        // the main channel invalidated with close type 2, and the client status set to 2, which
        // hides the platform from getPlatformInfoByPlateId.
        try {
            // 通知第三方主动下线
            t809UpDisconnectReq(plateId);
            // 停止809继续发送消息
            PublicVariable.closeT809SendStatus(plateId);
            // 断开通道链接，通道设置：关闭中
            channelManager.invalidateMainChannel(plateId, 2);
            // 主链路客户端状态设置：暂停
            updateMainClientStatus(plateId, 2);
        } catch (Exception ex) {
            log.error("停止809异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 更新主链路状态
     *
     * @param platformId 平台id
     */
    public void updateMainStatus(String platformId, Integer status, boolean isNoticStatus) {
        // 通过平台id，获取平台信息
        T809PlatformParam platForm = getT809PlatformParamByPlateId(platformId);

        // The cached parameters are read before the database write so that the old status can be
        // compared. The database is written on every call, but notices and the cache update happen
        // only on a change: with cached 10, status 1 sends a linked notice and caches 1, and a
        // second call with 1 sends nothing. Status 10 updates the cache silently, and any value
        // other than 1 or 10 sends a not-linked notice.
        try {
            t809SettingDao.updateMainStatus(platformId, status);
            if (Objects.nonNull(platForm) && !Objects.equals(status, platForm.getMainStatus())) {
                // 根据平台状态，生成链路状态变更通知
                switch (status) {
                    case 1:
                        //主链路连接：正常
                        noticPlatformStatusInfo(platForm, 1, 1);
                        break;
                    case 10:
                        //主链路连接：链接建立中
                        break;
                    default:
                        //主链路连接：未链接
                        noticPlatformStatusInfo(platForm, 1, 0);
                }
                // 更新缓存数据
                PLATFORM_INFO_CACHE.get(platformId).getPlatformParam().setMainStatus(status);
            }
        } catch (Exception e) {
            log.error("{}-{}:修改主链路信息异常:{}", platformId, status, e.getMessage(), e);
        } finally {
            // Runs even after a failure, so the status log is sent whenever isNoticStatus is true.
            if (isNoticStatus) {
                // 生成平台状态改变日志
                feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
            }
        }
    }

    /**
     * 更新主链路客户端状态
     *
     * @param platformId 平台id
     * @param status     状态
     */
    public void updateMainClientStatus(String platformId, int status) {
        // Writes the cache first, then the database. Client status 1 means working, 2 paused and 0
        // unavailable, as set by startT809Main, stopT809Main and closeT809Server.
        try {
            // 更新缓存数据
            PLATFORM_INFO_CACHE.get(platformId).getPlatformParam().setMainClient(status);
            t809SettingDao.updateMainClientStatus(platformId, status);
        } catch (Exception e) {
            log.error("{}-修改主链路客户端状态异常", platformId, e);
        }
    }

    /**
     * 更新从链路状态
     *
     * @param platformId 平台id
     * @param status     状态
     */
    public void updateBranchStatus(String platformId, Integer status, boolean isNoticStatus) {
        // The database is written even for unknown platforms; the early return then skips the
        // cache update and the notice, but the finally block still sends the status log. Unlike
        // updateMainStatus, a notice goes out on every call, not only on a change: 1 gives linked,
        // any other value not linked.
        T809PlatformParam platformParam = getT809PlatformParamByPlateId(platformId);
        try {
            t809SettingDao.updateBranchStatus(platformId, status);
            if (!Objects.nonNull(platformParam)) {
                return;
            }

            PLATFORM_INFO_CACHE.get(platformId).getPlatformParam().setBranchStatus(status);

            if (Objects.equals(status, 1)) {
                //从链路：工作中
                noticPlatformStatusInfo(platformParam, 2, 1);
            } else {
                //从链路：未链接
                noticPlatformStatusInfo(platformParam, 2, 0);
            }

        } catch (Exception e) {
            log.error("{}-{}:修改从链路信息异常:{}", platformId, status, e.getMessage(), e);
        } finally {
            if (isNoticStatus) {
                // 生成平台状态改变日志
                feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
            }
        }

    }

    /**
     * 判断平台是否允许创建主链路客户端
     *
     * @param plateId 平台key
     * @return
     */
    public boolean isAllowMainLink(String plateId) {
        // 获取平台信息
        T809PlatformParam plate = getPlatformInfoByPlateId(plateId);
        if (Objects.isNull(plate)) {
            return Boolean.FALSE;
        }
        // 主链路状态
        ChannelInfo info = null;
        // Decides by the cached main status. 11 (waiting for login) allows a new link only after
        // closing a channel that has waited more than 20 seconds. 1 allows one only when the
        // channel is gone. 2 to 5 never allow one, and any other value, such as 0 or 10, does.
        switch (plate.getMainStatus()) {
            case 11:
                // 主链路已选择，超过20秒未登录成功时断开连接
                info = channelManager.getMainChannelInfo(plateId);
                if (Objects.isNull(info)) {
                    // With no channel info while waiting for login there is nothing to time out,
                    // so no new link is allowed.
                    return Boolean.FALSE;
                }
                // 当前链路时间
                long interval = SystemTimeClock.nowSecondTimestamp() - info.getLinkTime();

                // Example: linkTime 100 and now 125 give an interval of 25, which is over 20, so
                // the channel is closed and true is returned; at 115 the interval is 15 and false
                // is returned.
                if (interval > 20) {
                    if (Objects.nonNull(info.getChannel())) {
                        info.getChannel().close();
                    }
                    log.error("平台:{}|{}|{}-超过{}秒未能成功登录，断开连接。", plateId, plate.getPlatformName(), plate.getCenterId(), interval);
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            case 1:
                // 链路已建立，通道不存在时允许重新创建
                info = channelManager.getMainChannelInfo(plateId);
                if (Objects.isNull(info) || Objects.isNull(info.getChannel())) {
                    return Boolean.TRUE;
                } else {
                    return Boolean.FALSE;
                }
            case 2:
            case 3:
            case 4:
            case 5:
                // 特殊状态不允许再次连接
                return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * 断开主链路连接
     * <p>主链路登出消息</p>
     *
     * @param platformId 平台ID
     */
    private void t809UpDisconnectReq(String platformId) {
        // Uses the unfiltered lookup so the logout can be built while the platform is being
        // paused. The credentials come from the cached parameters, and the center id is passed
        // explicitly.
        T809PlatformParam info = getT809PlatformParamByPlateId(platformId);
        if (Objects.isNull(info)) {
            return;
        }
        // 组装主链路登出数据
        MainLogout logout = new MainLogout();

        logout.setUserID(info.getUserName());
        logout.setPassword(info.getPassword());
        T809Message t809Message = msgUtil.getT809Message(4099, info.getCenterId(), logout);
        // 发送主链路离开连接消息
        sendMessageToMainChannel(t809Message, platformId);
    }

    /**
     * 809第三方断开连接通知
     * <p>从链路通知</p>
     */
    public void t809UpDisconnectInform(T809PlatformParam plate, Integer resasonCode) {
        // plate must not be null. The message goes to the branch channel only, and nothing is
        // queued if that channel is unavailable.
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(resasonCode);
        T809Message t809Message = msgUtil.getT809Message(4103, plate.getCenterId(), branchClose);
        sendToBranchByPlateId(t809Message, plate.getId());
    }

    /**
     * 添加809转发信息
     *
     * @param platformParam
     */
    public void putT809PlatformParam(T809PlatformParam platformParam) {
        // 平台id
        String platformId = platformParam.getId();
        // Old host keys for this platform are removed before the new ones are added, so a changed
        // IP or center id leaves no stale mapping. A new non-empty T809PlatForm replaces any
        // cached entry, including an empty marker. The finally block sends a status log even when
        // storing fails.
        try {
            // 清理平台ip缓存
            invalidateHostClientCache(platformParam.getId());
            // 创建809平台对象参数信息
            T809PlatForm platForm = new T809PlatForm(Boolean.FALSE);

            platForm.setPlatformParam(platformParam);
            platForm.setCenterId(platformParam.getCenterId());
            PLATFORM_INFO_CACHE.put(platformParam.getId(), platForm);

           addHostClientCache(platformParam);

        } catch (Exception ex) {
            log.error("添加转发服务异常:{}", ex.getMessage(), ex);
        } finally {
            // 生成平台状态改变日志
            feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
        }


    }

    /**
     * 从链路登录成功
     *
     * @param branchChannel 通道信息
     * @param platformId 平台id
     */
    public void branchChannelSuccess(Channel branchChannel, String platformId) {
        // 平台信息
        T809PlatformParam platform = getPlatformInfoByPlateId(platformId);
        // Unusable platforms get the branch channel closed. Otherwise the channel is stored and
        // its remote address is mapped to the platform, so later frames on it resolve through
        // getPlateIdByChannel; branch status 1 then sends a linked notice and a status log.
        if (Objects.isNull(platform)) {
            branchChannel.close();
            return;
        }
        channelManager.successBranchChannel(platformId, branchChannel);
        String nowAddress = branchChannel.remoteAddress().toString();
        // 设置通道map
        setPlateChannel(nowAddress, platformId);
        updateBranchStatus(platformId, 1, true);
        log.error("平台:{}|{}|{},从链路链路:登录成功;{}", platformId, platform.getPlatformName(), platform.getCenterId(), nowAddress);
    }


    /**
     * 缓存未命中时的加载方法，返回空字符串
     *
     * @param key 通道地址
     * @return
     */
    private String loadMissingPlatformId(String key) {
        // Used as the LoadingCache loader: an unknown address yields an empty string instead of
        // null, and the cache keeps that value until it expires, is invalidated or is overwritten
        // by setPlateChannel.
        return "";
    }

    @Autowired
    private void init() throws Exception {

        // Spring calls this @Autowired no-argument method during injection, which builds the
        // address cache; until then CHANNEL_TO_PLATFORM_CACHE is null. The cache keeps at most 200
        // addresses, drops entries not accessed for 30 minutes and records hit statistics.
        CHANNEL_TO_PLATFORM_CACHE = Caffeine.newBuilder().maximumSize(200)
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .recordStats()
                .build(
                        key -> loadMissingPlatformId(key));
    }

    /**
     * 作为客户端连接第三方平台，启动T809主链路
     */
    public synchronized void startT809Client(T809PlatformParam param) {

        // 初始化主从链路通道信息
        if (!createMainLinking(param.getId())) {
            // createMainLinking rejects unusable platforms and sets main status 11, which starts
            // the 20-second login window checked by isAllowMainLink.
            return;
        }
        T809Manager manager = this;
        // 获取平台基本信息
        final PlatformInfo platformInfo = new PlatformInfo(param);

        // platformInfo carries the local host and port from SlaveConfig for the handler, and the
        // 2019 port replaces the 2013 one when get2019ProtocolType accepts the protocol type. The
        // TCP connection itself goes to the platform's own ip and port below.
        platformInfo.setHost(slaveConfig.getHost());
        platformInfo.setPort(slaveConfig.getPort2013());
        if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
            platformInfo.setPort(slaveConfig.getPort2019());
        }
        // 初始化ChannelInitializer
        ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel channel) throws Exception {
                // Every new channel gets this pipeline. The encoder and decoder hold this manager,
                // and the idle handler raises an all-idle event after 50 seconds without reads or
                // writes. T809ClientHandler sits last, after the decoder.
                channel.pipeline()
                        .addLast(new T809DataEncoder(manager, 1, systemCache))
                        .addLast(new T809DataDecoder(manager, 1, platformInfo.getProtocolType()))
                        .addLast("idleStateHandler", new IdleStateHandler(0, 0, 50))
                        .addLast(new T809ClientHandler().setClientMessageHandler(clientMessageHandler, mainLinkHandler, platformInfo));
            }
        };
        try {
            TCPClientExecutor executor = new TCPClientExecutor();
            // A start failure is only logged, and the main status stays 11, so isAllowMainLink
            // decides later whether another attempt may be made.
            executor.start(param.getIp(), param.getPort(), channelInitializer, "");
        } catch (Exception e) {
            log.error("客户端启动失败", e);
        }
    }

    /**
     * 保存通道地址与平台id的关系
     *
     * @param channelRemoteAddress 标识请求的地址
     * @param plateId              平台id
     */
    public void setPlateChannel(String channelRemoteAddress, String plateId) {
        // Overwrites any earlier value, including the empty string cached for an unknown address.
        CHANNEL_TO_PLATFORM_CACHE.put(channelRemoteAddress, plateId);
    }

    /**
     * 通过通道地址获取平台id
     *
     * @param channelRemoteAddress
     * @return
     */
    public String getPlateIdByChannel(String channelRemoteAddress) {
        // Never null, because unknown addresses load as an empty string through
        // loadMissingPlatformId.
        return CHANNEL_TO_PLATFORM_CACHE.get(channelRemoteAddress);
    }

    /**
     * 获取对应主链路平台，是否允许发送所有消息
     *
     * @param platformId 平台id
     * @return
     */
    public boolean isMainAllowSendMsgStatus(String platformId) {
        // Returns true exactly when getPlatformInfoByPlateId finds no usable parameters or throws,
        // and false when the platform is usable.
        try {
            if (Objects.isNull(getPlatformInfoByPlateId(platformId))) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } catch (Exception ex) {
            //存在增删改，获取字典数据可能存在空指针异常，忽略异常
            return Boolean.TRUE;
        }
    }

    /**
     * 通过消息id判断是否可以主动发送当前消息
     *
     * @param platId 平台id
     * @param msgId  消息id
     * @return
     */
    public boolean isSendMessageByMsgId(String platId, Integer msgId) {
        // 是否存在主链路，并且可写
        isSendMessageToMainChannel(platId);
        // 判断是否存在对应平台参数信息
        T809PlatformParam platformParam = getPlatformInfoByPlateId(platId);
        // Returns false for unusable platforms and true whenever the main channel is missing,
        // inactive or unwritable; otherwise it returns true only for the six ids listed below.
        if (Objects.isNull(platformParam)) {
            return Boolean.FALSE;
        }
        //获取当前主链路通道信息
        ChannelInfo info = channelManager.getMainChannelInfo(platId);
        // 通道信息不存在或者当前通道不存在，或者当前通道不可写，返回true
        if (Objects.isNull(info) || Objects.isNull(info.getChannel()) || !info.getChannel().isActive() || !info.getChannel().isWritable()) {
            return Boolean.TRUE;
        }
        // 按消息id判断
        switch (msgId) {
            case 4097:
            case 4099:
            case 4101:
            case 4103:
            case 36871:
            case 36872:
                return Boolean.TRUE;
            default:
                return Boolean.FALSE;
        }
    }

    /**
     * 809主链路发送消息
     *
     * @param message    消息
     * @param platformId 消息携带的平台信息
     */
    public boolean sendMessageToMainChannel(Object message, String platformId) {
        // A null message or a blank id returns false without queueing anything.
        if (Objects.isNull(message) || StringUtils.isBlank(platformId)) {
            return Boolean.FALSE;
        }
        // 获取当前主链路通道信息
        if (!isSendMessageToMainChannel(platformId)) {
            // When the channel cannot send, a T809Message is tagged with the platform id and
            // queued, and the platform's send status is closed; other message types are dropped.
            // Both cases return false.
            if (message instanceof T809Message) {
                PublicVariable.closeT809SendStatus(platformId);
                ((T809Message) message).getMsgHead().setPlatId(platformId);
                // 通道不可用，放入消息队列
                T809MessageQueue.sendMsg((T809Message) message);
            }
            return Boolean.FALSE;
        }
        // lastSendTime is refreshed before the write; isSendMessageToMainChannel uses it to report
        // how long the link has been congested.
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        // 设置消息发送记录
        channelManager.getMainChannelInfo(platformId).setLastSendTime(SystemTimeClock.nowSecondTimestamp());
        //通道可用，主动发送
        info.getChannel().writeAndFlush(message);
        return Boolean.TRUE;
    }

    /**
     * 判断主链路是否可以发送消息
     *
     * @param platformId 消息携带的平台信息
     */
    public boolean isSendMessageToMainChannel(String platformId) {
        // 判断是否存在对应平台参数信息
        T809PlatformParam platform = getPlatformInfoByPlateId(platformId);
        // Checks in order: a usable platform, channel info with a channel, close type 0, and an
        // active, writable channel.
        if (Objects.isNull(platform)) {
            return Boolean.FALSE;
        }
        // 获取当前主链路通道信息
        ChannelInfo info = channelManager.getMainChannelInfo(platformId);
        // 通道信息不存在或者当前通道不存在，则不执行任何操作
        if (Objects.isNull(info) || Objects.isNull(info.getChannel())) {
            return Boolean.FALSE;
        }
        // 存在关闭状态，不允许发送消息
        if (info.getCloseType() > 0) {
            return Boolean.FALSE;
        }
        // 链路可用-通道可用可写
        if (!info.getChannel().isActive() || !info.getChannel().isWritable()) {
            // 主链路堵塞警告，每30秒最多提示一次
            long nowTime = SystemTimeClock.nowSecondTimestamp();
            // The default of now-31 makes the first congestion log fire at once (31 is greater
            // than 30); after that it logs at most once per 30 seconds per platform. Example: last
            // log at 100, congested at 120 logs nothing, while at 131 it logs and stores 131.
            if (nowTime - PLATFROM_BLOCKING_TIME.getOrDefault(platformId, nowTime - 31) > 30) {
                log.info("平台:{},主链路发送拥堵(拥堵时长:{} 秒)，正等待上级处理", platformId, nowTime - info.getLastSendTime());
                PLATFROM_BLOCKING_TIME.put(platformId, nowTime);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 通过平台ID获取809从链路并发送消息
     *
     * @param message    数据
     * @param platformId 平台信息
     */
    public boolean sendToBranchByPlateId(T809Message message, String platformId) {
        //获取从链路
        ChannelInfo info = channelManager.getBranchChannelInfo(platformId);
        // 通道信息不存在或者当前通道不存在，则不执行任何操作
        if (Objects.isNull(info) || Objects.isNull(info.getChannel())) {
            // No platform lookup is made here; only the branch ChannelInfo decides, and an
            // unavailable branch returns false without queueing.
            return Boolean.FALSE;
        }
        // 存在关闭状态，不允许发送消息
        if (info.getCloseType() > 0) {
            return Boolean.FALSE;
        }
        //通道可用，发送
        if (info.getChannel().isActive() && info.getChannel().isWritable()) {
            // 设置从链路平台id
            message.getMsgHead().setPlatId(info.getPlatformId());
            // 设置GNSS中心ID
            message.getMsgHead().setMsgGNSSCenterId(info.getCenterId());
            // The head's platform id and center id were just overwritten from the branch
            // ChannelInfo, so any values the caller set are replaced.
            info.getChannel().writeAndFlush(message);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    @Override
    public void cacheUselessClear() {
    }

    /**
     * 保存路交互指令
     *
     * @param head T809消息头
     */
    public void saveEncodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        // isUp 1 marks encoded messages and 0 decoded ones in saveInstruct.
        saveInstruct(head, dataType, platform, original, 1);
    }

    /**
     * 保存路交互指令
     *
     * @param head T809消息头
     */
    public void saveDecodeInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original) {
        saveInstruct(head, dataType, platform, original, 0);
    }

    /**
     * 保存路交互指令
     *
     * @param head T809消息头
     */
    public void saveInstruct(T809MsgHead head, int dataType, T809PlatformParam platform, String original, int isUp) {
        try {
            DeviceInstruct instruct = new DeviceInstruct();
            instruct.setMsgId(head.getMsgID());
            // The head's center id is only the default; a known platform's configured center id
            // overwrites it below.
            instruct.setOnlineNum(String.valueOf(head.getMsgGNSSCenterId()));
            instruct.setMsgSn(head.getMsgSN());
            if (Objects.nonNull(platform)) {
                instruct.setProtocol(platform.getProtocolType());
                instruct.setPlatformName(platform.getPlatformName());
                instruct.setPlatformId(platform.getId());
                // 设置对应主链路中心id
                instruct.setOnlineNum(String.valueOf(platform.getCenterId()));
            }
            instruct.setSourceType(1);
            instruct.setDataType(dataType);
            instruct.setIsUp(isUp);
            instruct.setInstruct(original);
            // 发送至kafka
            producerQueue.sendToInstruct(instruct);
        } catch (Exception e) {
            // Failures are logged and not thrown, so an exception here does not reach the caller.
            log.error("保存交互指令异常:{}", e.getMessage(), e);
        }
    }

    /**
     * 生成从链路关闭通知
     *
     * @param platfomid 平台id
     */
    public void noticBranchClose(String platfomid) {

        // Uses the unfiltered lookup, so a paused or stopped platform still gets the branch close
        // notice with reason code 0; the send result is ignored.
        T809PlatformParam param = getT809PlatformParamByPlateId(platfomid);
        if (Objects.isNull(param)) {
            return;
        }
        BranchClose branchClose = new BranchClose();
        branchClose.setReasonCode(0);
        T809Message t809Message = msgUtil.getT809Message(4104, param.getCenterId(), branchClose);
        this.sendToBranchByPlateId(t809Message, platfomid);
        return;
    }

    /**
     * 创建线程工作状态
     *
     * @param platformId
     */
    public boolean createReissueWork(String platformId) {
        // Set.add checks and adds in one step, so only one of two callers at the same moment gets true.
        if (!REISSUE_MESSAGE_STATUS.add(platformId)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * 获取线程工作状态
     *
     * @param platformId
     */
    public boolean isReissueWork(String platformId) {
        // The set is static and shared by all callers. A platform stays marked from
        // createReissueWork until invalidateReissueWork removes it, so every successful create
        // needs a matching invalidate, or later creates keep returning false.
        return REISSUE_MESSAGE_STATUS.contains(platformId);
    }

    /**
     * 摧毁线程工作后关闭key
     *
     * @param platformId
     */
    public boolean invalidateReissueWork(String platformId) {
        // Returns false when the platform was not marked.
        return REISSUE_MESSAGE_STATUS.remove(platformId);
    }

    /**
     * 清理ip client 缓存数据
     *
     * @param platformId
     */
    private void invalidateHostClientCache(String platformId) {
        // Removes every key pointing at the platform, both host:centerId and bare centerId keys.
        // Removing while iterating is allowed because ConcurrentHashMap iterators are weakly
        // consistent.
        PLATFORM_HOST_CENTER_CACHE.keySet().stream().forEach(key -> {
            String platId = PLATFORM_HOST_CENTER_CACHE.getOrDefault(key, "");
            if (Objects.equals(platId, platformId)) {
                PLATFORM_HOST_CENTER_CACHE.remove(key);
            }
        });
    }

    /**
     * 添加平台对应客户端缓存
     *
     * @param platformParam
     */
    private void addHostClientCache(T809PlatformParam platformParam) {
        // 添加主链路连接hostip
        PLATFORM_HOST_CENTER_CACHE.put(platformParam.getIp() + ":" + platformParam.getCenterId(), platformParam.getId());
        // 平台没有从链路ip，保存中心id与平台关系
        if (!platformParam.isPranchIpParam()) {
            // The main IP key is always stored. Without branch IP settings, or when they include
            // the default branch IP, only a bare centerId key is added, so lookups from any host
            // with that center id fall back to this platform.
            addCenterIdToPlatfromId(platformParam.getCenterId(), platformParam.getId());
            return;
        }
        // 从链路ip包含0.0.0.0,保存中心id与平台关系
        if (platformParam.getIpBranch().contains(PublicVariable.DEFAULT_BRANCH_IP)) {
            addCenterIdToPlatfromId(platformParam.getCenterId(), platformParam.getId());
            return;
        }
        // 保存从链路ip与平台id关系
        Arrays.stream(platformParam.getIpBranch().split("#")).forEach(branchIp -> {
            // Example: ipBranch "a#b" with centerId 7 adds the keys "a:7" and "b:7".
            PLATFORM_HOST_CENTER_CACHE.put(branchIp + ":" + platformParam.getCenterId(), platformParam.getId());
        });
    }

    /**
     * 添加centerId
     *
     * @param centerId
     * @param platformId
     */
    private void addCenterIdToPlatfromId(Integer centerId, String platformId) {
        // getOrDefault returns platformId when the key is absent, so the key is written when it is
        // free or already belongs to this platform; a center id held by another platform is left
        // as it is.
        String tempPlatfromId = PLATFORM_HOST_CENTER_CACHE.getOrDefault(String.valueOf(centerId), platformId);
        if (!Objects.equals(tempPlatfromId, platformId)) {
            if (PLATFORM_HOST_CENTER_CACHE.containsKey(String.valueOf(centerId))) {
                // 中心id已被其他平台占用，不覆盖
            }

        } else {
            PLATFORM_HOST_CENTER_CACHE.put(String.valueOf(centerId), platformId);
        }
    }
}
