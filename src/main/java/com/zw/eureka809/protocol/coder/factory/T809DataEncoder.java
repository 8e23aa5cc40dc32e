/*
 * Netty encoder that writes either a ready byte array unchanged or a T809Message encoded into a
 * full frame. For a message, it resolves the platform, takes the data type from the body's JSON
 * when present, picks a sequence number through SystemCache, turns on encryption for protocol type
 * 1603 and stamps the time. It then picks an encoder object from the common table, then the table
 * for the protocol type, then the default table. The finished frame is written to out and cached
 * by platform id, data type and sequence number for resending. Its hex is saved through
 * T809Manager, and exceptions are logged and rethrown.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.SystemTimeClock;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.coder.encode.body.EnAgingPwdUpData;
import com.zw.eureka809.protocol.coder.encode.body.EnBranClose;
import com.zw.eureka809.protocol.coder.encode.body.EnBranConAck;
import com.zw.eureka809.protocol.coder.encode.body.EnExchange;
import com.zw.eureka809.protocol.coder.encode.body.EnLogin;
import com.zw.eureka809.protocol.coder.encode.body.EnMainBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnMainLogout;
import com.zw.eureka809.protocol.coder.encode.body.EnMainVehicleInfo;
import com.zw.eureka809.protocol.coder.encode.body.EnNobody;
import com.zw.eureka809.protocol.coder.encode.body.EnTotalSendBreak;
import com.zw.eureka809.protocol.coder.encode.body.EnUpReventionMsg;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpBaseMsgByOilRepair;
import com.zw.eureka809.protocol.coder.encode.body.oilRepair.EnUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.v2019.encode.body.EnExchange19;
import com.zw.eureka809.protocol.v2019.encode.body.EnLogin19;
import com.zw.eureka809.protocol.v2019.encode.body.EnMainVehicleInfo19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpBaseMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgRsp;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.zhongwei.EnUpWarnMsg19ZhongWei;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** 
 * 809数据编码
 */
public class T809DataEncoder extends MessageToByteEncoder<Object> {
	private Logger log = LoggerFactory.getLogger(T809DataEncoder.class);
	private T809Manager t809Manager;
	/**
	 * Used only to choose the log label, where 1 is shown as the main link.
	 */
	private Integer linkType;
	/**
	 * Holds per-platform sequence numbers by data type and the encoded frames kept for resending.
	 */
	private SystemCache systemCache;

	public T809DataEncoder(T809Manager t809Manager, Integer linkType, SystemCache systemCache) {
		this.t809Manager = t809Manager;
		this.linkType = linkType;
		this.systemCache = systemCache;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, Object data, ByteBuf out) throws Exception {
		T809Message body = null;
		// Serves both as a platform lookup key and as a log tag.
		String chanelId = ctx.channel().remoteAddress().toString();
		int msgId = 0;
		int centerId = 0;
		int dataType = 0;
		String original = "";	//原始指令
		T809PlatformParam platform = null;	//当前链接平台
		int snNum;
		try{
			//补发：直接写出已编码的数据
			if(data instanceof byte[]){
				out.writeBytes((byte[]) data);
				log.warn("{}T809-补发-Encode:{}",chanelId,CoderUtil.getHexBytes((byte[]) data));
				return;
			}
			// Any other payload type throws ClassCastException here, which is logged and rethrown.
			body = (T809Message)data;
			msgId = body.getMsgHead().getMsgID();

			String linkTypeMsg = linkType==1?"主链路":"从链路";
			centerId = body.getMsgHead().getMsgGNSSCenterId();
			String plateId = body.getMsgHead().getPlatId();
			// The head's platId wins; otherwise a center id below 1 (for example 0) falls back to
			// the channel lookup, and a positive one is looked up with the channel's domain name.
			if(StringUtils.isBlank(plateId)) {
				if(centerId < 1){
					plateId = t809Manager.getPlateIdByChannel(chanelId);
				}else {
					String host = MsgUtil.getDomainNameByChannel(ctx.channel());
					plateId = t809Manager.getPlatformIdByHostAndCenterId(host, centerId);
				}
			}

			// A missing platform only logs a warning, and nothing is written for this message.
			platform = t809Manager.getT809PlatformParamByPlateId(plateId);
			if(Objects.isNull(platform)) {
				log.warn("[{}|{}]T809-Encode:未获取到平台信息({})",chanelId,centerId,linkTypeMsg);
				return;
			}

			// dataType defaults to the message id, and a "dataType" key in the body JSON overrides
			// it; for example, msgId 0x1200 with a body dataType of 0x1202 caches under 0x1202.
			dataType = msgId;

			JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(body.getMsgBody()));
			if(null!=jsonObject && jsonObject.containsKey("dataType")){
				dataType = jsonObject.getInteger("dataType");
			}

			Long nowTime = SystemTimeClock.nowSecondTimestamp();

			//根据数据类型设置系统缓存
			// 先设置数据类型和数据类型序列号的缓存
			switch (dataType){
				case 0x1202:
				case 0x1402:
				case 0x1403:
					systemCache.setDataTypeMsgSn(plateId, dataType, body.getMsgHead().getMsgSN(), nowTime);
					snNum = body.getMsgHead().getMsgSN();
					break;
				default:
					snNum = systemCache.getDataTypeMaxMsgSn(plateId, dataType, nowTime);
					break;
			}

			// For type 1603 the encryption key is the same second timestamp that becomes the head
			// time below.
			switch (platform.getProtocolType()){
				case 1603:	//油修协议需加密
					body.getMsgHead().setEncryptFlag(1);
					body.getMsgHead().setEncryptKey(nowTime);
					break;
				default:
					break;
			}

			// Both values overwrite whatever the caller put in the head.
			body.getMsgHead().setMsgSN(snNum);
			body.getMsgHead().setTime(nowTime);

			// Link-management ids are handled by the common table whatever the protocol type; only
			// ids it does not list reach the protocol switch.
			T809EnCodeMsg codeMsg = getCommonCodeMsg(msgId,body, platform);
			//按平台协议类型选择编码方式
			if(Objects.isNull(codeMsg)){
				// Type 1011 uses the customized 2019 table, 1603 the oil-repair table, 100, 1012,
				// 1013 and 1091 the 2019 table, and any other type the default table.
				switch (platform.getProtocolType()) {
					case 1011:
						codeMsg = getP2019ZhongWeiCodeMsg(msgId, body, platform);
						break;
					case 1603:
						codeMsg = getCodeMsgByOilRepair(msgId, body, platform);
						break;
					case 100:
					case 1012:
					case 1013:
					case 1091:
						codeMsg = getP2019CodeMsg(msgId, body, platform);
						break;
					default:
						codeMsg = getDefaultCodeMsg(msgId, body, platform);
						break;
				}
			}

			// The 2019 and default tables never return null, so this fallback only applies when
			// the oil-repair table has no case for the id.
			if (Objects.isNull(codeMsg)) {
				codeMsg = getDefaultCodeMsg(msgId, body, platform);
			}

			if(Objects.isNull(codeMsg)) {
				return;
			}

			// A null body leaves b null when it is passed to toBuf; otherwise the body's written
			// bytes are copied out.
			ByteBuf bodyBuf =   codeMsg.toBody();
			byte[] b = null;
			if(bodyBuf != null){
				b = new byte[bodyBuf.writerIndex()];
				bodyBuf.readBytes(b);
			}
			// toBuf combines the body bytes with the platform, and toBufMeg returns the frame that
			// is logged and written.
			ByteBuf buf = codeMsg.toBufMeg(codeMsg.toBuf(b, platform));
			// Setting original here means only frames that were actually built get saved in
			// finally.
			original = ConverUtil.getHexBuf(buf);
			log.info("[{}|{}|{}]T809-{}-Encode:{}",
                    chanelId,
                    platform.getCenterId(),
                    body.getMsgHead().getMsgIdHex(),
                    linkTypeMsg,
                    original);

			// Copying into one array lets the same bytes go both to out and into the resend cache.
			b = new byte[buf.readableBytes()];
			buf.readBytes(b);
			out.writeBytes(b);
			//将消息写入缓存，按平台id和数据类型获取，用于重发
			systemCache.setPlateDataTypeMsgSn(platform.getId(), dataType, snNum, b);
			ReferenceCountUtil.release(buf);
			ReferenceCountUtil.release(b);
		}catch(Exception ex){
			// Rethrowing after logging makes the write fail instead of silently sending nothing.
			log.error("[{}|{}|{}]T809信息异常:{}|{}", chanelId,centerId,String.format("%04X", msgId).toUpperCase(),Objects.isNull(body) ? "":JSON.toJSONString(body), ex.getMessage(),ex);
			// Rethrown so the write fails instead of completing with nothing written.
			throw ex;
		}finally{
			// body is non-null whenever original is set, since original is only assigned after the
			// cast.
			if(StringUtils.isNotBlank(original)){
				t809Manager.saveEncodeInstruct(body.getMsgHead(),dataType,platform, original);
			}
		}
	}
	/**油修协议编码*/
	private T809EnCodeMsg getCodeMsgByOilRepair(int msgId, T809Message body, T809PlatformParam platform) {
		// Returns null for any id other than 0x1200 and 0x1300, which sends encode on to the
		// default table.
		T809EnCodeMsg codeMsg = null;
		switch (msgId) {
			case 0x1200:
				codeMsg = new EnUpExgMsgByOilRepair(body,t809Manager,platform);
				break;
			case 0x1300:
				codeMsg = new EnUpBaseMsgByOilRepair(body,t809Manager,platform);
				break;
			default:
				break;
		}

		return codeMsg;
	}

	/**
	 * 所有编码的公共编码处理
	 */
	private T809EnCodeMsg getCommonCodeMsg(int msgId,T809Message body,T809PlatformParam t809PlatformParam){
		// Returns null for unlisted ids so the protocol-specific tables get a turn; 0x1101 and
		// 0x9101 share one encoder.
		T809EnCodeMsg codeMsg = null;
		switch (msgId) {
			case 0x1003:
				codeMsg = new EnMainLogout(body,t809Manager,t809PlatformParam);
				break;
			case 0x1007:
				codeMsg = new EnMainBreak(body,t809Manager);
				break;
			case 0x1008:
				codeMsg = new EnBranClose(body,t809Manager);
				break;
			case 0x1700:
				codeMsg = new EnAgingPwdUpData(body,t809Manager);
				break;
			case 0x9002:
				codeMsg = new EnBranConAck(body,t809Manager);
				break;
			case 0x1101:
			case 0x9101:
				codeMsg = new EnTotalSendBreak(body,t809Manager);
				break;
			default:
				break;
		}
		return codeMsg;
	}

	/**
	 * 2019版本协议定制的上报信息编码
	 */
	private T809EnCodeMsg getP2019ZhongWeiCodeMsg(int msgId, T809Message body, T809PlatformParam t809PlatformParam) {
		// Only 0x1400 gets the customized warning encoder; every other id is handled exactly as in
		// the 2019 table.
		T809EnCodeMsg codeMsg = null;
		switch (msgId) {
			case 0x1400: // 报警预警
				codeMsg = new EnUpWarnMsg19ZhongWei(body,t809Manager,t809PlatformParam);
				break;
			default:
				codeMsg = getP2019CodeMsg(msgId,body,t809PlatformParam);
				break;
		}

		return codeMsg;
	}

	/**
	 * 获取2019版本协议的编码
	 */
	private T809EnCodeMsg getP2019CodeMsg(int msgId, T809Message body,T809PlatformParam t809PlatformParam) {
		// Unmatched ids get EnNobody, so this table never returns null.
		T809EnCodeMsg codeMsg = null;
		switch (msgId) {
			case 0x1001:
				codeMsg = new EnLogin19(body,t809Manager);
				break;
			case 0x1102:
				codeMsg = new EnUpManageMsgRsp(body,t809Manager);
				break;
			case 0x1103:
				codeMsg = new EnUpManageMsgSnInform(body,t809Manager);
				break;
			case 0x1200:
			case 0x1702:
			case 0x1800:
			case 0x1900:
			case 0x1A00:
			case 0x1B00:
				codeMsg = new EnMainVehicleInfo19(body,t809Manager,t809PlatformParam);
				break;
			case 0x1300:
			case 0x1302:
				codeMsg = new EnExchange19(body,t809Manager);
				break;
			case 0x1400: // 报警预警
				codeMsg = new EnUpWarnMsg19(body,t809Manager,t809PlatformParam);
				break;
			case 0x1500:
				codeMsg = new EnUpCtrlMsg19(body,t809Manager,t809PlatformParam);
				break;
			case 0x1600:
				codeMsg = new EnUpBaseMsg19(body,t809Manager,t809PlatformParam);
				break;
			default:
				codeMsg = new EnNobody(body,t809Manager);
				break;
		}

		return codeMsg;
	}

	private T809EnCodeMsg getDefaultCodeMsg(int msgId, T809Message body, T809PlatformParam t809PlatformParam) {
		// Here 0x1400, 0x1500 and 0x1600 go to the generic vehicle-info encoder, whereas the 2019
		// table has a separate encoder for each; unmatched ids get EnNobody, so the result is
		// never null.
		T809EnCodeMsg codeMsg = null;
		switch (msgId) {
			case 0x1001:
				codeMsg = new EnLogin(body,t809Manager, t809PlatformParam);
				break;
			case 0x1200:
			case 0x1400:
			case 0x1500:
			case 0x1600:
			case 0x1702:
			case 0x1800:
			case 0x1900:
			case 0x1A00:
			case 0x1B00:
				codeMsg = new EnMainVehicleInfo(body,t809Manager, t809PlatformParam);
				break;
			case 0x1300:
			case 0x1302:
				codeMsg = new EnExchange(body,t809Manager,t809PlatformParam);
				break;
			case 0x1C00:
				codeMsg = new EnUpReventionMsg(body,t809Manager, t809PlatformParam);
				break;
			default:
				codeMsg = new EnNobody(body,t809Manager);
				break;
		}

		return codeMsg;
	}
}
