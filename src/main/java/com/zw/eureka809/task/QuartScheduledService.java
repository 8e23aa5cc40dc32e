/*
 * Runs the periodic T809 upkeep jobs that Spring schedules, each looping over the platforms that
 * t809Manager returns. The jobs queue history locations, start reissue workers for queued data,
 * reconnect links and report their status, restart Kafka consumption for platforms whose data has
 * gone stale, log or email stale Kafka times, and send location-count statistics. They share
 * static state keyed by platform id: PublicVariable.GET_KAFKA_LAST_TIME_CACHE, which holds second
 * timestamps, T809MessageQueue and SystemCache.LONCATION_COUNT_MAP. Each job has its own fixed
 * delay or cron, so jobs do not depend on one another's call order.
 */
package com.zw.eureka809.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.TotalSendBreak;
import com.zw.common.utils.DateTimeUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.F3ExecutorPoolCom;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.work.SendMessageWorker;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class QuartScheduledService {

    public QuartScheduledService() { }

    private Logger log = LoggerFactory.getLogger(QuartScheduledService.class);

    @Autowired
    public T809Manager t809Manager;

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    @Autowired
    public MsgUtil msgUtil;

    @Autowired
    private EmailUtil emailUtil;

    /**
     * 定时：每10秒将各平台的历史位置消息放入队列
     */
    @Scheduled(fixedDelay = 10000L)
    public void historyLocationToQueueWorker() {

        // fixedDelay counts the 10 seconds from the end of the previous run, so a slow pass delays
        // the next one rather than overlapping it.
        t809Manager.getAllPlatformIdList().stream().forEach(platformId -> {
            t809Manager.toQueueT809UpEexMsgHistoryLocation(platformId);
        });

    }

    /**
     * 定时检测队列数据是否超时补发
     */
    @Scheduled(fixedDelay = 3000L)
    public void overtimeToMessageWorker() {
        t809Manager.getAllPlatformIdList().stream().forEach(platformId -> {
            // The try sits inside the per-platform lambda, so an exception on one platform is
            // logged and the remaining platforms are still checked.
            try {
                int dataCount = T809MessageQueue.getQueueNewCount(platformId);
                if (dataCount < 1) {
                    return;
                }
                if (!t809Manager.isSendMessageToMainChannel(platformId)) {
                    return;
                }
                // This is the last gate: a worker starts only when there is new queued data, the
                // main channel accepts sends, and createReissueWork returns true.
                if (!t809Manager.createReissueWork(platformId)) {
                    return;
                }

                // The name joins platform id and current time to the second, for example
                // REISSUE_MESSAGE_T809_p1-<time>, and serves as both executor task name and log
                // label.
                String runnableName = "REISSUE_MESSAGE_T809_" + platformId + "-" + DateTimeUtil.getNowTimeToyymmddhhmmss();
                SendMessageWorker sendMessageWorker = new SendMessageWorker(t809Manager, platformId, runnableName);
                f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable(runnableName, sendMessageWorker);
                log.info("线程:{} 开启,预计补传消费数据:{}", runnableName, dataCount);
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }

    /**
     * 每两个小时打印一次各平台最后获取kafka数据的时间，疑似异常时发送邮件
     */
    @Scheduled(cron = "0 0 0/2 * * *")
    public void printPlatformInfo() {
        // One now value is taken for the whole pass, so every platform is measured against the
        // same instant.
        Long nowTime = SystemTimeClock.nowSecondTimestamp();
        t809Manager.getAllPlatformList().stream().forEach(platForm -> {
            String plateId = platForm.getPlatformParam().getId();
            // A platform with no recorded Kafka time defaults to -1, which the branch below treats
            // as not yet received.
            Long timeInterval = PublicVariable.GET_KAFKA_LAST_TIME_CACHE.getOrDefault(plateId, -1L);
            long timeDifference = nowTime - timeInterval;
            String centerId = String.valueOf(platForm.getPlatformParam().getCenterId());
            String message = "正常";
            String lastTime = DateTimeUtil.getTimsStampToyymmddhhmmss(timeInterval * 1000);
            // For example, if now is 10000 and the last time is 9600, the difference is 400 > 300,
            // so an email is sent. A -1 entry instead reports no message yet, logs a difference of
            // 0 and sends no email.
            if (timeInterval < 0L) {
                message = "平台暂未获取消息";
                timeDifference = 0L;
            } else if (timeDifference > 300L) {
                message = "疑是异常";
                String errorMsg = "最后一次刷新kafka数据时间:" + lastTime + ",距当前时间相差:" + timeDifference;
                emailUtil.sendEmail("平台[" + platForm.getPlatformParam().getPlatformName() + "|" + centerId + "]转发数据疑是异常", errorMsg);
            }
            log.info("平台:{}|{}|{};最后一次刷新kafka数据时间:{},距当前时间相差:{};{}", plateId, platForm.getPlatformParam().getPlatformName(), centerId, lastTime, timeDifference, message);
        });
    }

    /**
     * 定时：每30秒监控一次业务链路是否断开，如果断开进行重连
     */
    @Scheduled(fixedDelay = 30000L)
    public void reconnectionMainLink() {

        // 重新初始化车辆颜色
        VehicleColorUtil.initColor();

        t809Manager.getAllPlatformList().stream().forEach(platForm -> {

            T809PlatformParam platformParam = platForm.getPlatformParam();
            String platformId = platformParam.getId();

            // 主链路需要重连的
            if (t809Manager.isAllowMainLink(platformId)) {
                log.info("[{}]({})客户端进行断线重连:{}", platformParam.getIp(), platformParam.getCenterId(), platformId);
                // Reconnection is attempted only when isAllowMainLink approves it for this
                // platform.
                t809Manager.startT809Client(platformParam);
            }

            // 通知主链路状态
            if (platformParam.getMainStatus() == 1) {
                t809Manager.noticPlatformStatusInfo(platformParam, 1, 9);
            }
            // 通知从链路状态
            if (platformParam.getBranchStatus() == 1) {
                t809Manager.noticPlatformStatusInfo(platformParam, 2, 9);
            }
        });
    }

    /**
     * 监控获取kafka消息线程状态
     */
    @Scheduled(initialDelay = 10000L, fixedDelay = 15000L)
    public void overtimeKafkaWorker() {
        Long nowTime = SystemTimeClock.nowSecondTimestamp();
        t809Manager.getAllPlatformList().stream().forEach(platForm -> {
            try {
                String plateId = platForm.getPlatformParam().getId();
                T809PlatformParam platformParam = platForm.getPlatformParam();
                int centerId = platformParam.getCenterId();
                // Unlike printPlatformInfo, a missing entry defaults to now, giving a difference
                // of 0, so platforms never recorded are skipped here.
                Long timeInterval = PublicVariable.GET_KAFKA_LAST_TIME_CACHE.getOrDefault(plateId, nowTime);
                long timeDifference = nowTime - timeInterval;
                // For example, a last time of 100 with now at 125 gives 25 < 30, so nothing is
                // done this round.
                if (timeDifference < 30L) {
                    // 未超过30秒，不处理
                    return;
                }
                if (!t809Manager.isSendMessageToMainChannel(plateId)) {
                    // 业务链路未建立，不处理
                    return;
                }
                if (PublicVariable.isExistByPlatformId(plateId)) {
                    return;
                }

                // When the queue refuses more data, only a log line is written, and a later run
                // retries once isAllowGetKafka allows it.
                if (T809MessageQueue.isAllowGetKafka(plateId)) {
                    t809Manager.openT809KafkaThread(plateId, centerId, false);
                } else {
                    StringBuilder msg = new StringBuilder();
                    msg.append("平台:").append(plateId).append("，");
                    msg.append("接入码:").append(centerId).append("，");
                    msg.append("缓存数据超限，暂不进行获取新的数据");
                    log.info(msg.toString());
                }
            } catch (Exception ex) {
                log.error("监控获取kafka消息线程状态异常:{}", ex.getMessage(), ex);
            }
        });
    }

    /**
     * 定时发送位置数据统计信息
     */
    @Scheduled(cron = "${scheduled.sxUpTotalSendBackMsg}")
    public void sendLocountCount() {

        // The schedule comes from the scheduled.sxUpTotalSendBackMsg property. Counter entries
        // with no matching platform parameter are skipped.
        SystemCache.LONCATION_COUNT_MAP.keySet().stream().forEach(plateId -> {
            T809PlatformParam param = t809Manager.getT809PlatformParamByPlateId(plateId);
            if (Objects.isNull(param)) {
                return;
            }
            JSONObject json = SystemCache.LONCATION_COUNT_MAP.get(plateId);
            TotalSendBreak totalSendBreak = new TotalSendBreak();
            // The reported window runs from the stored beginTime to now, in seconds, with count as
            // the total; the map entry itself is not reset here.
            totalSendBreak.setEndTime(SystemTimeClock.nowSecondTimestamp());
            totalSendBreak.setStartTime(json.getLong("beginTime"));
            totalSendBreak.setTotal(json.getInteger("count"));

            log.info("T809发送[{}][{}]位置信息统计:{}", param.getIp(), param.getCenterId(), JSON.toJSONString(totalSendBreak));

            int msgId = 0;
            // Protocol type 4 sends 4353, and types recognised by get2019ProtocolType send 37121.
            // Any other type leaves msgId at 0, so nothing is sent.
            switch (param.getProtocolType()) {
                case 4:
                    msgId = 4353;
                    break;
                default:
                    if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType())) {
                        msgId = 37121;
                    }
                    break;
            }
            if (msgId > 0) {
                T809Message message = msgUtil.getT809Message(msgId, param.getCenterId(), totalSendBreak);
                t809Manager.sendMessageToMainChannel(message, plateId);
            }

        });
    }


}
