/*
 * Handles T809 messages the upstream platform sends over the main-link Netty channel. handle looks
 * up the platform by the header's plat id. If none is found, it forwards the message and closes
 * the channel. Otherwise it dispatches on the message id: a login answer runs loginAck, a logout
 * answer closes the channel, and link-break notices set failure status 9 and are forwarded.
 * Exchange and alarm messages are forwarded, and inter-platform messages go to the slave-link
 * handler. A successful login records the channel, reports status, and sends a sequence-number
 * inform for 2019-protocol platforms. It then resends buffered real-time positions and starts the
 * Kafka thread.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.ExchangeManagerInfo;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.ManageMsgSnInform;
import com.zw.common.domain.t809.body.SnInforms;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.EmailUtil;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809ClientMessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(T809ClientMessageHandler.class);

	@Autowired
	private T809Manager t809Manager;

	@Autowired
	private EmailUtil emailUtil;

	@Autowired
	private ExchangeManager exchangeManager;

	@Autowired
	private MsgUtil msgUtil;

	@Autowired
	SystemCache systemCache;

	@Autowired
	private MainLinkHandler mainLinkHandler;

	@Autowired
	private FeginClient feginClient;

	@Autowired
	private T809SlaveLinkMessageHandle t809SlaveLinkMessageHandle;

	/**
	 * Every exception is caught and logged here, so a bad message never escapes into the Netty
	 * pipeline.
	 */
	public void handle(ChannelHandlerContext ctx, T809Message message) {
		try {
			String platformId = message.getMsgHead().getPlatId();
			// The remote address is used only in log lines.
			String linkAddress = ctx.channel().remoteAddress().toString();
			Integer msgId = message.getMsgHead().getMsgID();
			Integer centerId = message.getMsgHead().getMsgGNSSCenterId();
			logger.info("{}-T809主链路[{}]接收到消息({}):{}", linkAddress, centerId, String.format("0x%04X", msgId),
					JSON.toJSONString(message));
			T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(platformId);
			// For an unknown platform the message is still forwarded using the raw header
			// platformId before the channel closes. A 0x1004 gets only an extra log line.
			if(Objects.isNull(platformParam)){
				logger.error("{}-T809主链路[{}]对应的平台已暂停服务", linkAddress, centerId);
				if (Objects.equals(msgId, 0x1004)) {
					logger.info("T809主链路[{}|{}]上级平台应答主链路注销", linkAddress, centerId);
				}
				feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformId));
				ctx.channel().close();
				return;
			}
			// Message ids not listed here are ignored without logging.
			switch (msgId) {
				case 0x1002:// 主链路登录应答消息
					// The login answer is forwarded before it is evaluated, so downstream receives
					// it whether login succeeded or not.
					feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
					// The body is cast to LoginAck; if it is any other type, the outer catch logs
					// the ClassCastException.
					LoginAck ack = (LoginAck) message.getMsgBody();
					loginAck(ack, platformParam, ctx);
					break;
				case 0x1004:// 主链路注销应答消息
					logger.info("平台:{}|{}|{} 上级注销链路应答成功。关闭链路", platformId, platformParam.getPlatformName(), centerId);
					ctx.channel().close();
					break;
				case 0x9007:// 从链路断开通知消息
					// 0x9007 sets status 9 before forwarding, while 0x9008 forwards first; both
					// end in the same status.
					mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
					feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
					break;
				case 0x9008:// 上级平台主动关闭链路通知消息
					feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
					mainLinkHandler.mainFailStatus(platformParam.getId(), 9);
					break;
				case 0x9200:// 从链路动态信息交换消息
					feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
					break;
				case 0x9300:// 从链路平台间信息交互消息
					// 0x9300 is not forwarded here; the slave-link handler receives it together
					// with the platform parameters.
					t809SlaveLinkMessageHandle.downPltformMsg(message,platformParam);
					break;
				case 0x9400:// 从链路报警信息交互消息
					feginClient.sendMessage(msgUtil.getToPlateMsg(message,platformParam.getId()));
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			logger.error("主链路异常:{}", ex.getMessage(), ex);
		}
	}

	/**
	 * 登录应答
	 * @param ack 登录结果
	 * @param platformParam 平台信息
	 * @param ctx 链路
	 * @throws Exception
	 */
	private void loginAck(LoginAck ack, T809PlatformParam platformParam, ChannelHandlerContext ctx) throws Exception {
		// Result mapping: 0x00 is success; 0x01 to 0x05 set failure statuses 2 to 6; 0x06, 0xFF
		// and any other value set 7.
		Integer centerId = platformParam.getCenterId();
		String address = platformParam.getIp();
		String platformId = platformParam.getId();
		StringBuilder loginMsg = new StringBuilder("T809应答主链路[");
		loginMsg.append(ctx.channel().remoteAddress().toString()).append("];平台接入码:[");
		loginMsg.append(centerId).append("];登录返回:");
		switch (ack.getResult()) {
			case 0x00:
				// The channel and verify code are registered first. The follow-up messages below
				// are then sent through sendMessageToMainChannel for the same platform id.
				t809Manager.loginSuccess(platformId, ctx.channel(), ack.getVerifyCode());
				loginMsg.append("登录成功");
				//通知主链路连接状态
				feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformId));
				//上传平台间消息序列号通知消息
				upManageMsgSnInform(platformParam);
				//补发实时信息请求
				reDownGpsInfoReq(platformParam);
				// The Kafka thread opens last, after the sequence inform and the position resend
				// have been sent.
				t809Manager.openT809KafkaThread(platformId,centerId, true);
				break;
			case 0x01:// （IP地址不正确）
				mainLinkHandler.mainFailStatus(platformId, 2);
				loginMsg.append("IP地址不正确");
				break;
			case 0x02:// （接入码不正确）
				mainLinkHandler.mainFailStatus(platformId, 3);
				loginMsg.append("接入码不正确");
				break;
			case 0x03:// （用户没有注册）
				mainLinkHandler.mainFailStatus(platformId, 4);
				loginMsg.append("用户没有注册");
				break;
			case 0x04:// （密码错误）
				mainLinkHandler.mainFailStatus(platformId, 5);
				loginMsg.append("密码错误");
				break;
			case 0x05:// （资源紧张，稍后在连接(已经占用)）
				mainLinkHandler.mainFailStatus(platformId, 6);
				loginMsg.append("资源紧张，稍后在连接(已经占用)");
				break;
			case 0x06:
			case 0xFF:// （其他）
				mainLinkHandler.mainFailStatus(platformId, 7);
				loginMsg.append("其他原因");
				break;
			default:
				mainLinkHandler.mainFailStatus(platformId, 7);
				loginMsg.append("其他返回值:" + ack.getResult());
				break;
		}
		// 有异常发送邮件提示
		if (ack.getResult() > 0) {
			emailUtil.sendEmail("T809主链路连接反馈结果", loginMsg.toString());
		}
		// The built text is logged for every result, success included.
		logger.error(loginMsg.toString(), address, centerId);
	}

	/**
	 * 上传平台间消息序列号通知消息
	 * @param platformParam 上级平台信息
	 */
	private void upManageMsgSnInform(T809PlatformParam platformParam)
	{
		try {
			// Only 2019-protocol platforms send the 0x1103 inform; others return at once.
			if(!T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())){
				return;
			}
			//从缓存获取消息流水号信息
			systemCache.getMsgSnsByplateId(platformParam.getId());
			Map<Integer,JSONObject> msgSnMap=SystemCache.T809_DATA_TYPE_MSG_SN_MAP.get(platformParam.getId());
			//拼接消息通知消息
			ManageMsgSnInform manageMsgSnInform=new ManageMsgSnInform();
			manageMsgSnInform.setDateType(0x1103);
			// Each entry takes 14 bytes. For example, three data types give a data length of 42
			// and a series total of 3.
			manageMsgSnInform.setDataLength(14*msgSnMap.keySet().size());
			manageMsgSnInform.setSeriesTotal(msgSnMap.keySet().size());

			List<SnInforms> snInformsList=new ArrayList<>();
			SnInforms inform=null;
			JSONObject json=null;
			// Each cached JSON entry must provide time, msgSn and dataType. An entry that lacks
			// one fails the whole inform, and the catch below logs it.
			for (Integer dataType:msgSnMap.keySet()){
				json=msgSnMap.get(dataType);
				inform=new SnInforms();
				inform.setTime(json.getLong("time"));
				inform.setMsgSn(json.getInteger("msgSn"));
				inform.setDataType(json.getInteger("dataType"));
				snInformsList.add(inform);
			}
			manageMsgSnInform.setInformsList(snInformsList);
			T809Message t809Message=msgUtil.getT809Message(0x1103, platformParam.getCenterId(), manageMsgSnInform);
			t809Manager.sendMessageToMainChannel (t809Message, platformParam.getId());
		}catch(Exception ex){
			logger.error("上传平台间消息序列号通知消息异常:{}",ex.getMessage(),ex);
		}
	}

	/**
	 * 补发实时信息请求
	 * @param platformParam 上级平台信息
	 */
	private void reDownGpsInfoReq(T809PlatformParam platformParam)
	{
		try {
			// The resend runs only while the exchange manager is active.
			if(!exchangeManager.isActive()){
				return;
			}
			//获取实时定位数据
			Map<String, ExchangeManagerInfo> infoMap=exchangeManager.getInfoMap();
			MainVehicleInfo vehicleInfo=null;
			T809Message t809Message=null;
			for(ExchangeManagerInfo info:infoMap.values()){
				vehicleInfo=info.getInfo();
				// The message data becomes the JSON of the whole ExchangeManagerInfo, wrapped in
				// its own vehicle info.
				vehicleInfo.setData(JSON.parseObject(JSON.toJSONString(info)));
				//构建T809Msg
				t809Message=msgUtil.getT809Message(0x1200,platformParam.getCenterId(),vehicleInfo);
				t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
			}
			// The buffer is cleared only after every entry has been sent. An exception mid-loop
			// skips the clear and leaves the entries in place.
			exchangeManager.clear();
		}catch(Exception ex){
			logger.error("补发消息信息请求异常:{}",ex.getMessage());
		}
	}
}
