/*
 * Decodes one framed T809 packet into a T809Message, or returns null when the packet is dropped.
 * decode() skips the leading flag byte, parses the head and finds the connected platform, first by
 * channel and then by host plus center id. It checks the packet, decrypts the body bytes when the
 * head asks for it, then passes them to one of two body dispatch tables chosen by the platform's
 * protocol type. Those tables map message ids to body decoder objects and return null for unknown
 * ids. In every path the input buffer is released, and once a head was parsed the raw hex is saved
 * through T809Manager.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.ConverUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeHead;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchConnection;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchDisconnectInformBreak;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchLogout;
import com.zw.eureka809.protocol.coder.decode.body.DeBranchVehicleInfo;
import com.zw.eureka809.protocol.coder.decode.body.DeExchange;
import com.zw.eureka809.protocol.coder.decode.body.DeLoginAck;
import com.zw.eureka809.protocol.coder.decode.body.DeMainClose;
import com.zw.eureka809.protocol.coder.decode.body.oilRepair.DeUpExgMsgByOilRepair;
import com.zw.eureka809.protocol.v2019.decode.body.DeBranchVehicleInfo19;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgReq;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownManageMsgSnInform;
import com.zw.eureka809.protocol.v2019.decode.body.DeDownWarnMsg;
import com.zw.eureka809.protocol.v2019.decode.body.DeExchange19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.EmptyByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.util.ReferenceCountUtil;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*** 
 * 809数据解码
 */
public class T809DataDecoder extends T809BufferDecoder {
	private Logger log = LoggerFactory.getLogger(T809DataDecoder.class);
	protected T809Manager t809Manager;
	/**
	 * Passed to T809DeCodeHead to parse the head; linkType only picks the log label, where 1 is
	 * shown as the main link and any other value as the secondary link.
	 */
	protected Integer version;
	/**是否主链路解码*/
	protected Integer linkType;	//0、1
	
	public T809DataDecoder(T809Manager t809Manager,Integer linkType,Integer version) {
		this.t809Manager = t809Manager;
		this.linkType = linkType;
		this.version = version;
	}
	
	/**
	 * Returns null for an empty buffer, an unknown platform (after closing the channel), a failed
	 * check or any exception; otherwise it returns a message whose head carries the platform's ip
	 * and id.
	 */
	@Override
	protected Object decode(ByteBuf in,Channel channel) {
		// Stays empty until the hex dump is taken; the finally block uses that as its guard for
		// saving the instruction.
		String original = "";		//原始指令
		// Never reassigned here, so saveDecodeInstruct always receives 0.
		int dataType = 0;
		int msgId = 0;
		T809DeCodeHead deCodeHead = null;	//t809 head
		T809PlatformParam platform = null;	//当前链接平台
		try{
			// in.readableBytes():读字节长度
			if (in == null || in instanceof EmptyByteBuf || in.readableBytes() < 0) {
				return null;
			}
			// The hex is taken before the flag byte is skipped, so it covers the whole frame.
			original = ConverUtil.getHexBuf(in);
			String chanelId = channel.remoteAddress().toString();
			String linkTypeMsg = linkType==1?"主链路":"从链路";
			// in.readByte(): 读取此缓冲区的相对 readerIndex 处的 8 位字节，并将 readerIndex 增加 1 个字节。
			in.readByte(); // 跳过标志位
			deCodeHead = new T809DeCodeHead(in,version);
			Integer centerId = deCodeHead.getMsgHead().getMsgGNSSCenterId();
			msgId = deCodeHead.getMsgHead().getMsgID();
			log.info("[{}|{}|{}]-{}-Decode:{}",chanelId,centerId,String.format("%04X", msgId),linkTypeMsg,original);
			// The remote address string is the first lookup key; when it maps to nothing, the
			// channel's domain name plus the head's center id is tried.
			String plateId = t809Manager.getPlateIdByChannel(chanelId);
			if(StringUtils.isBlank(plateId)) {
				String host = MsgUtil.getDomainNameByChannel(channel);
				plateId = t809Manager.getPlatformIdByHostAndCenterId(host, centerId);
			}
			platform = t809Manager.getPlatformInfoByPlateId(plateId);
			if(Objects.isNull(platform)) {
				// A packet from an unknown platform closes the connection instead of being
				// answered.
				channel.close();
				return null;
			}

			// A packet that fails this check is dropped, but the finally block still saves its hex
			// because deCodeHead is already set.
			if(!deCodeHead.isValidity(platform.getProtocolType())) {
				log.info("[{}]{}校验码Decode:{}|数据长度有误",chanelId,linkTypeMsg,original);
				return null;
			}
			//平台标识小于0时使用本平台的平台标识
			deCodeHead.getMsgHead().setMsgGNSSCenterId(centerId < 0 ? platform.getCenterId():centerId);

			// The last three readable bytes are left unread; for example, 20 readable bytes give a
			// 17-byte body.
			ByteBuf buf = Unpooled.buffer(in.readableBytes()-3); // 去掉一个标志位和2个校验位
			byte[] bytes = new byte[in.readableBytes()-3];
            in.readBytes(bytes);//复制缓冲区内容到 bytes
			//判断是否需要解密
			if(deCodeHead.getMsgHead().getEncryptFlag() == 1) {
				// encryptm uses the key from the head and the platform; its result replaces the
				// body bytes, and the hex is logged only when the result is non-empty.
				bytes = encryptm(deCodeHead.getMsgHead().getEncryptKey(),bytes,bytes.length,platform);
				if(bytes.length > 0) {
					log.info("[{}|{}|{}]-{}DecodeEncrypt:{}",
						chanelId,
						centerId, 
						String.format("%04X", msgId),
						linkTypeMsg,
						ConverUtil.getHexBytes(bytes));
				}
			}
			
			buf.writeBytes(bytes);
			
			T809Message msg = new T809Message();
			T809MsgHead head = deCodeHead.getMsgHead();
			T809MsgBody body = null;
			//按平台协议类型选择解码方式
			if(T809ConstantUtil.get2019ProtocolType(platform.getProtocolType())) {
				// The 2019 table is used when the protocol-type check passes; all other platforms
				// use the default table.
				body = getP2019BodyById(msgId,buf,platform);
			}else{
				body = getDefaultBodyById(msgId,buf,platform);
			}

			//在此填充下级平台ip和平台id
			head.setServerIp(platform.getIp());
			// These are set after body decoding, so the head leaves here stamped with the resolved
			// platform even when the body is null.
			head.setPlatId(platform.getId());
			msg.setMsgHead(head);
			msg.setMsgBody(body);
			// Released only after the body decoder has read from buf.
			ReferenceCountUtil.release(buf);
			
			return msg;
		}catch(Exception ex) {
			// Messages mentioning readerIndex or writerIndex come from Netty buffer bounds checks;
			// they are logged without a stack trace, while other exceptions include it.
			if(Objects.nonNull(ex.getMessage()) && (ex.getMessage().contains("readerIndex") 
					|| ex.getMessage().contains("writerIndex"))){
				log.error("解码异常:{}:{}", original,ex.getMessage());
				return null;
			}
			log.error("解码异常:{}:{}", original, ex.getMessage(),ex);
			return null;
		}finally {
			// The decoder owns the input buffer and releases it on every path, including the early
			// null returns.
			ReferenceCountUtil.release(in);
			if(Objects.nonNull(deCodeHead) && StringUtils.isNotBlank(original)) {
				t809Manager.saveDecodeInstruct(deCodeHead.getMsgHead(),dataType, platform, original);
			}
		}
	}

	/*** 默认数据解码；传入buf为已经去掉了校验码的数据 */
	private T809MsgBody getDefaultBodyById(int msgId,ByteBuf in, T809PlatformParam platformParam){
		// Only protocol type 1603 with id 0x9200 is routed to the oil-repair decoder; for example,
		// type 1603 with 0x9300 still falls through to DeExchange below.
		switch (platformParam.getProtocolType()) {
			case 1603:	//油修协议
				switch (msgId) {
					case 0x9200:
						return new DeUpExgMsgByOilRepair(in,platformParam).getMsgBody();
					default:
						break;
				}
				break;
			default:
				break;
		}

		T809DeCodeBody body = null;
		switch (msgId) {
			case 0x1002:
				body = new DeLoginAck(in);
				break;
			case 0x9001:
				body = new DeBranchConnection(in);
				break;
			case 0x9003:
				body = new DeBranchLogout(in);
				break;
			case 0x9007:
				body = new DeBranchDisconnectInformBreak(in,platformParam);
				break;
			case 0x9008:
				body = new DeMainClose(in);
				break;
			case 0x9101:
				body = new DeBranchBreak(in,platformParam);
				break;
			case 0x9200:
			case 0x9400:
			case 0x9500:
			case 0x9600:
			case 0x9800:
			case 0x9900:
			case 0x9A00:
			case 0x9B00:
			case 0x9C00:
				body = new DeBranchVehicleInfo(in,platformParam);
				break;
			case 0x9300:
				body = new DeExchange(in,platformParam);
				break;
			default:
				break;
		}
		
		// An id missing from the table yields a null body, yet decode still returns a message with
		// its head.
		if(body == null) {
			return null;
		}
		
		return body.getMsgBody();
	}

	/*** 2019解码 */
	private T809MsgBody getP2019BodyById(int msgId,	ByteBuf in,	T809PlatformParam platformParam) {
		// Unlike the default table, this one adds 0x9102 and 0x9103, sends 0x9400 to DeDownWarnMsg
		// rather than the vehicle-info decoder, has no case for 0x9C00 and builds DeExchange19
		// without the platform.
		T809DeCodeBody body = null;
		switch (msgId) {
			case 0x1002:
				body = new DeLoginAck(in);
				break;
			case 0x9001:
				body = new DeBranchConnection(in);
				break;
			case 0x9003:
				body = new DeBranchLogout(in);
				break;
			case 0x9007:
				body = new DeBranchDisconnectInformBreak(in,platformParam);
				break;
			case 0x9008:
				body = new DeMainClose(in);
				break;
			case 0x9101:
				body = new DeBranchBreak(in,platformParam);
				break;
			case 0x9102:	//平台管理
				body = new DeDownManageMsgReq(in);
				break;
			case 0x9103:	//平台业务序列号更新
				body = new DeDownManageMsgSnInform(in);
				break;
			case 0x9200:
			case 0x9500:
			case 0x9600:
			case 0x9800:
			case 0x9900:
			case 0x9A00:
			case 0x9B00:
				body = new DeBranchVehicleInfo19(in,platformParam);
				break;
			case 0x9300:
				body = new DeExchange19(in);
				break;
			case 0x9400:
				body = new DeDownWarnMsg(in,platformParam);
				break;
			default:
				break;
		}

		if(body == null) {
			return null;
		}

		return body.getMsgBody();
	}

}
