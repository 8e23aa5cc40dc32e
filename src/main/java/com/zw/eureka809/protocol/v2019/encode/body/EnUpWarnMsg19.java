/*
 * Serialises the body of an upstream alarm-interaction message for the T809 link into Netty
 * buffers. The constructor copies the incoming message body into a MainVehicleInfo by a JSON round
 * trip. toBody writes the data type, then has setModule fill a scratch buffer and prefixes those
 * bytes with their length. setModule picks a byte layout by data type and fills it from a typed
 * object parsed out of the module payload. For three alarm types on protocol type 0x443 it hands
 * off to get1402_SH, which nests a second length-prefixed block inside the alarm content.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.UrgeTodoReqInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFileInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警信息交互消息
 *
 */
public class EnUpWarnMsg19 extends T809EnCodeMsg {

    private static final Logger logger = LoggerFactory.getLogger(EnUpWarnMsg19.class);

    /**
     * 车辆报警数据
     */
    private MainVehicleInfo mainVehicleInfo;

    /**
     * Supplies the platform id written into several layouts and the protocol type that chooses the
     * 0x1402-group layout and the colour mapping used for 0x1421.
     */
    private T809PlatformParam t809PlatformParam;

    /**
     * Holds the data payload taken from mainVehicleInfo; toBody sets it just before calling
     * setModule, which reads this field rather than a parameter.
     */
    private Object module;

    /**
     * The header goes to the superclass together with the manager; the body is serialised to JSON
     * and parsed back, so any body object whose property names match MainVehicleInfo is accepted.
     */
    public EnUpWarnMsg19(T809Message msg, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(msg.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(msg.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        // Body layout is a 2-byte data type, a 4-byte module length, then the module bytes; for
        // example a 0x1401 ack gives an 11-byte module and a 17-byte body.
        ByteBuf body = Unpooled.buffer();
        //数据类型
        body.writeShort(mainVehicleInfo.getDataType());

        // Must be assigned before setModule runs, because setModule reads this field to decide
        // whether anything is written.
        this.module = mainVehicleInfo.getData();
        {
            // A separate buffer lets the module length be known before it is written; a fresh
            // buffer starts at index 0, so writerIndex equals the bytes written.
            ByteBuf buf = Unpooled.buffer();
            setModule(buf);
            //模块数据长度
            body.writeInt(buf.writerIndex());
            //模块数据
            body.writeBytes(buf);
            // writeBytes has already copied the readable bytes into body, so the scratch buffer
            // can be released here.
            ReferenceCountUtil.release(buf);
        }
        return body;
    }

    /**
     * Each case turns module into the class that matches the data type through a JSON round trip,
     * then writes that class's fields in the order shown.
     */
    private void setModule(ByteBuf body) {

        // With no payload nothing is written, so toBody records a module length of 0.
        if (this.module == null) return;

        SupervisionAck supervisionAck = null;
        UpWarn warn = null;
        WarnMsgFilelistAck warnMsgFilelistAck = null;

        switch (mainVehicleInfo.getDataType()) {
            //督办应答
            case 0x1401:
                // Supervision ack layout is 4 + 2 + 4 + 1 = 11 bytes.
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(this.module), SupervisionAck.class);
                //消息序列号
                body.writeInt(supervisionAck.getMsgSn());
                //原数据类型
                body.writeShort(supervisionAck.getSourceDataType());
                //原消息序列号
                body.writeInt(supervisionAck.getSourceMsgSn());
                //处理结果
                body.writeByte(supervisionAck.getResult());
                break;
            // These three data types share one alarm layout.
            case 0x1402:
            case 0x1403:
            case 0x1410:

                warn = JSON.parseObject(JSONObject.toJSONString(this.module), UpWarn.class);
                // Protocol type 0x443 switches to the get1402_SH layout; otherwise both
                // platform-id fields come from t809PlatformParam rather than from the alarm, and
                // the content is a plain 4-byte length followed by the text bytes.
                if (t809PlatformParam.getProtocolType() == 0x443) {
                    get1402_SH(warn, body);
                } else {
                    //交通部企标协议
                    //平台唯一编码
                    // Fixed-width fields are written at the given length (11, 21, 40 and so on)
                    // with GBKStringToBytesByLen, so every record keeps the same offsets.
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                    //报警标志位
                    body.writeShort(warn.getWarnType());
                    //报警时间
                    body.writeLong(warn.getWarnTime());
                    //开始时间
                    body.writeLong(warn.getStartTime());
                    //结束时间
                    body.writeLong(warn.getEndTime());
                    //车牌号
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getVehicleNo(), 21));
                    //车辆颜色
                    body.writeByte(warn.getVehicleColor());
                    //数据来源平台唯一编码
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                    //道路运输证 GNSS 机输入编号
                    body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId().intValue());
                    //报警内容
                    byte[] infoContent = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                    body.writeInt(infoContent.length);
                    body.writeBytes(infoContent);
                }
                break;
            //报警附件文件列表应答
            case 0x1404:
                // The source data type and serial number come from mainVehicleInfo, not from the
                // parsed module.
                warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgFilelistAck.class);
                //原数据类型
                body.writeShort(mainVehicleInfo.getSourceDataType());
                //原消息序列号
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                //信息编号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warnMsgFilelistAck.getInfoId(), 40));
                //附件数量
                body.writeByte(warnMsgFilelistAck.getFileCount());
                //附件信息
                if (warnMsgFilelistAck.getFileInfos() != null && warnMsgFilelistAck.getFileInfos().size() > 0) {
                    // The count byte above is taken from getFileCount, while this loop writes
                    // every entry in the list; a null or empty list writes no entries at all.
                    for (WarnMsgFileInfo warnMsgFileInfo : warnMsgFilelistAck.getFileInfos()) {
                        //文件名称
                        byte[] fileName = CoderUtil.GBKStringToBytes(warnMsgFileInfo.getFileName());
                        // Name and URL lengths here are single bytes, unlike the 2-byte lengths
                        // used for 0x1421.
                        body.writeByte(fileName.length);
                        body.writeBytes(fileName);
                        //文件类型
                        body.writeByte(warnMsgFileInfo.getFileType());
                        //文件长度
                        body.writeInt(warnMsgFileInfo.getFileSize());
                        //文件url
                        byte[] fileUrl = CoderUtil.GBKStringToBytes(warnMsgFileInfo.getFileUrl());
                        body.writeByte(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
                break;
            //上报报警信息消息
            case 0x1405:
                // Like the alarm layout above, but with the source type and serial first and no
                // plate or colour; the alarm's own platform id fills both platform fields.
                warn = JSON.parseObject(JSONObject.toJSONString(this.module), UpWarn.class);
                //原数据类型
                body.writeShort(mainVehicleInfo.getSourceDataType());
                //原消息序列号
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                //平台唯一编号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                //报警标志位
                body.writeShort(warn.getWarnType());
                //报警时间
                body.writeLong(warn.getWarnTime());
                //开始时间
                body.writeLong(warn.getStartTime());
                //结束时间
                body.writeLong(warn.getEndTime());
                //数据来源平台唯一编码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
                //道路运输证 GNSS 机输入编号
                body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId().intValue());
                //报警内容
                byte[] infoContent = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                body.writeInt(infoContent.length);
                body.writeBytes(infoContent);

                break;
            //报警统计应答
            case 0x1406:
                //原数据类型
                body.writeShort(mainVehicleInfo.getSourceDataType());
                //原消息序列号
                body.writeInt(mainVehicleInfo.getSourceMsgSn());
                // The count is written from the list size, or 0 for a null list, and each item
                // adds 6 bytes; three items give 2 + 4 + 2 + 18 = 26 module bytes.
                WarnMsgStaticsAck warnMsgStaticsAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgStaticsAck.class);
                //统计项数量
                body.writeShort(warnMsgStaticsAck.getList() == null ? 0 : warnMsgStaticsAck.getList().size());
                if (warnMsgStaticsAck.getList() != null && warnMsgStaticsAck.getList().size() > 0) {
                    for (WarnMsgStaticsInfo staticsInfo : warnMsgStaticsAck.getList()) {
                        //报警类型
                        body.writeShort(staticsInfo.getWarnType());
                        //统计数
                        body.writeInt(staticsInfo.getStatics());
                    }
                }
                break;
            //应答消息
            case 0x1411:
            case 0x1412:
                // Same fields as the 0x1401 ack minus its leading message serial, so 2 + 4 + 1 = 7
                // bytes.
                supervisionAck = JSON.parseObject(JSONObject.toJSONString(this.module), SupervisionAck.class);
                //原数据类型
                body.writeShort(supervisionAck.getSourceDataType());
                //原消息序列号
                body.writeInt(supervisionAck.getSourceMsgSn());
                //处理结果
                body.writeByte(supervisionAck.getResult());
                break;
            //督办请求
            case 0x1413:
                // Fixed-size layout: 11 + 8 + 2 + 4 + 8 + 1 + 16 + 20 + 32 = 102 bytes whatever
                // the field values.
                UrgeTodoReqInfo info = JSON.parseObject(JSONObject.toJSONString(this.module), UrgeTodoReqInfo.class);

                //平台唯一编号
                byte[] platformId = CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11);
                body.writeBytes(platformId);
                //报警时间
                body.writeLong(info.getWranTime());
                //报警信息类型
                body.writeShort(info.getSourceDataType());
                //报警信息唯一标识
                body.writeInt(info.getSourceMsgSn());
                //督办结束时间
                body.writeLong(info.getSupervisiorEndTime());
                //督办级别
                body.writeByte(info.getSupervisiorLevel());
                //督办人
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getSupervisior(), 16));
                //联系电话
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getSupervisiorTel(), 20));
                //邮箱
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(info.getSupervisiorEmail(), 32));
                break;
            //上传报警附件信息消息
            case 0x1421:
                // Plate and colour come from mainVehicleInfo, with the colour mapped by protocol
                // type; infoId is parsed with Integer.valueOf, which throws NumberFormatException
                // for a null or non-numeric string.
                warnMsgFilelistAck = JSON.parseObject(JSONObject.toJSONString(this.module), WarnMsgFilelistAck.class);
                //车牌号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(mainVehicleInfo.getVehicleNo(), 21));
                //车辆颜色
                body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                //报警及动态信息编号
                body.writeInt(Integer.valueOf(warnMsgFilelistAck.getInfoId()));
                //服务器类型
                body.writeByte(warnMsgFilelistAck.getServerType());
                //附件信息数量
                body.writeByte(warnMsgFilelistAck.getFileCount());
                //文件信息
                if (warnMsgFilelistAck.getFileInfos() != null && warnMsgFilelistAck.getFileInfos().size() > 0) {
                    // Each file name and URL here carries a 2-byte length prefix.
                    for (WarnMsgFileInfo warnMsgFileInfo : warnMsgFilelistAck.getFileInfos()) {
                        //文件名称
                        byte[] fileName = CoderUtil.GBKStringToBytes(warnMsgFileInfo.getFileName());
                        body.writeShort(fileName.length);
                        body.writeBytes(fileName);
                        //文件类型
                        body.writeByte(warnMsgFileInfo.getFileType());
                        //文件大小
                        body.writeInt(warnMsgFileInfo.getFileSize());
                        //url
                        byte[] fileUrl = CoderUtil.GBKStringToBytes(warnMsgFileInfo.getFileUrl());
                        body.writeShort(fileUrl.length);
                        body.writeBytes(fileUrl);
                    }
                }
                break;
            // 平台人脸识别结果通知
            case 0x1408:
                // Position is copied as raw bytes with no length prefix, so its size must already
                // match what the receiver expects.
                FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(this.module), FaceCheckAuto.class);
                //验证结果
                body.writeByte(faceCheckAuto.getResult());
                //相似度阈值
                body.writeByte(faceCheckAuto.getThreshold());
                //相似度
                body.writeShort(faceCheckAuto.getSimilarity());
                //比对类型
                body.writeByte(faceCheckAuto.getCompareType());
                //位置信息
                body.writeBytes(faceCheckAuto.getPosition());
                //照片类型
                body.writeByte(faceCheckAuto.getPhotoType());
                //仅结果为0或1时附带照片
                if (faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)) {
                    // Only results 0 and 1 carry a photo; any other result writes a 4-byte zero
                    // length and no photo bytes.
                    body.writeInt(faceCheckAuto.getPhoto().length);
                    body.writeBytes(faceCheckAuto.getPhoto());
                } else {
                    body.writeInt(0);
                }
                break;
            // Unlisted data types write nothing, leaving the module length at 0.
            default:
                break;
        }

    }


    /**
     * The fields up to the transport number match the default alarm layout, except that the first
     * platform id comes from the alarm. The content is then built in a nested buffer whose fixed
     * part is 26 bytes plus the driver name and licence number bytes; a 4-byte name and an 18-byte
     * number give 48 bytes.
     */
    public void get1402_SH(UpWarn warn, ByteBuf body) {
        //平台唯一编码
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getPlatformId(), 11));
        //报警标志位
        body.writeShort(warn.getWarnType());
        //报警时间
        body.writeLong(warn.getWarnTime());
        //开始时间
        body.writeLong(warn.getStartTime());
        //结束时间
        body.writeLong(warn.getEndTime());
        //车牌号
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(warn.getVehicleNo(), 21));
        //车辆颜色
        body.writeByte(warn.getVehicleColor());
        //数据来源平台唯一编码
        body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809PlatformParam.getPlatformId(), 11));
        //道路运输证 GNSS 机输入编号
        body.writeInt(warn.getDrvLineId() == null ? 0 : warn.getDrvLineId().intValue());
        //报警内容
        ByteBuf buf = Unpooled.buffer();
        //信息类型
        buf.writeShort(0x9E01);
        //报警ID
        buf.writeInt(warn.getInfoId());
        //驾驶员姓名
        byte[] driver = CoderUtil.GBKStringToBytes(warn.getDriver());
        // Driver name and licence number each take a 1-byte length prefix.
        buf.writeByte(driver.length);
        buf.writeBytes(driver);
        //驾驶证编号
        byte[] driverNo = CoderUtil.GBKStringToBytes(warn.getDriverNo());
        buf.writeByte(driverNo.length);
        buf.writeBytes(driverNo);
        //报警等级
        buf.writeByte(warn.getLevel());
        //经度
        buf.writeInt(warn.getLon());
        //纬度
        buf.writeInt(warn.getLat());
        //高程
        buf.writeShort(warn.getAltitude());
        //速度
        buf.writeShort(warn.getVec1());
        //记录仪速度
        buf.writeShort(warn.getVec2());
        //车辆状态
        buf.writeByte(warn.getStatus());
        //方向
        buf.writeShort(warn.getDirection());
        // The nested block's length goes first, as a 4-byte int, so the receiver can skip or parse
        // it as one unit.
        body.writeInt(buf.writerIndex());
        body.writeBytes(buf);
        // Released once its bytes have been copied into body.
        ReferenceCountUtil.release(buf);
    }


}
