/*
 * Encodes the body of an upstream vehicle-information message for the 2019 protocol. The body is a
 * GBK plate number, a plate-colour byte mapped by protocol type, a 2-byte data type, a 4-byte data
 * length and then the data. The constructor turns the message body into a MainVehicleInfo. toBody
 * writes the header fields and stores the payload in the shared module field before setModule
 * runs. setModule first offers the data type to a per-protocol extension and only falls back to
 * its generic switch when that extension reports it wrote nothing.
 */
package com.zw.eureka809.protocol.v2019.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.DownLoadMsgControlAck;
import com.zw.common.domain.t809.body.module.DownLoadMsgEndInform;
import com.zw.common.domain.t809.body.module.DownLoadMsgProgressInform;
import com.zw.common.domain.t809.body.module.DownLoadMsgStartUpAck;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeVehicleReq;
import com.zw.common.domain.t809.body.module.FacePhotoAuto;
import com.zw.common.domain.t809.body.module.FileList;
import com.zw.common.domain.t809.body.module.FileListMsg;
import com.zw.common.domain.t809.body.module.PlayBackMsgControlAck;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.RealVideoEndAck;
import com.zw.common.domain.t809.body.module.RealVideoFileListReqAck;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.domain.t809.body.module.RepairTerminal;
import com.zw.common.domain.t809.body.module.SafetyTerminal;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2019版本上传内容编码类
 */
public class EnMainVehicleInfo19 extends T809EnCodeMsg {
    /**
     * Used only for the debug dump of the incoming message and the info log of static-sync
     * payloads.
     */
    private static final Logger logger = LoggerFactory.getLogger(EnMainVehicleInfo19.class);
    /**
     * Built in the constructor and read by every encoding method; its data type picks both the
     * branch in toBody and the layout written in setModule.
     */
    private MainVehicleInfo mainVehicleInfo;
    /**
     * Holds the untyped payload that setModule and the extension methods use; it is assigned in
     * toBody just before setModule, so it stays null until toBody has run.
     */
    private Object module;
    /**
     * Supplies the protocol type that chooses colour mapping and extension layouts, the platform
     * ID written into several layouts, and the ID used for location counting.
     */
    private T809PlatformParam t809PlatformParam;

    /**
     * The parent receives the message head and manager. The body is serialised to JSON and parsed
     * back as MainVehicleInfo, so whatever object type the body holds is accepted as long as its
     * JSON field names match.
     */
    public EnMainVehicleInfo19(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:{}", JSON.toJSONString(t809Message));
    }

    /**
     * Returns a new unpooled buffer that the caller owns. Its length is 1 plate-colour byte, 2
     * type bytes and 4 length bytes added to the plate bytes and the payload size.
     */
    @Override
    public ByteBuf toBody() {

        ByteBuf body = Unpooled.buffer();

        // The plate is written through CoderUtil's GBK helper, so the bytes it produces for the
        // plate come first in the body, ahead of the colour byte.
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));//车牌号
        body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));//车牌颜色
        body.writeShort(mainVehicleInfo.getDataType());//数据类型
        // The data length can only be written before the data, so the payload is first encoded
        // into a separate buffer and measured.
        switch (mainVehicleInfo.getDataType()) {
            // Data types 4613 and 4614 carry no payload of their own: they write the source data
            // type and the source serial number, and then a length of zero.
            case 4613:
            case 4614:
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                body.writeInt(0);//数据长度
                break;
            default:
                // The payload must be stored in module before setModule is called, because
                // setModule reads it from that field.
                this.module = mainVehicleInfo.getData();//消息体封装
                ByteBuf dataBuf = Unpooled.buffer();
                this.setModule(dataBuf);
                // readableBytes is the number of bytes setModule wrote. If the module is null, or
                // the data type matches no case, the length written is 0 and no content follows.
                body.writeInt(dataBuf.readableBytes());//数据长度
                body.writeBytes(dataBuf);//消息内容
                // writeBytes has already copied dataBuf into body, so the temporary buffer is
                // released here. Keeping it would leave unpooled memory held by the reference
                // count.
                dataBuf.release();
                break;
        }

        return body;
    }

    /**
     * Writes the payload layout for the current data type into the given buffer. Integer and long
     * fields go out big-endian under Netty's default byte order. Text fields go through
     * CoderUtil's fixed-length helpers with the widths shown, so each layout has a fixed size
     * except where a length or count prefix comes first.
     */
    private void setModule(ByteBuf body) {
        // With no payload nothing is written, and toBody then records a data length of 0.
        if (this.module == null) {
            return;
        }
        boolean isWriteFlag = false;
        // The protocol-specific extensions run first and take priority. For protocol 1011 this
        // means data type 4672 is encoded by zhongweiExpand with a 30-byte terminal ID, and the
        // generic 4672 case further down does not run.
        switch (t809PlatformParam.getProtocolType()) {//对不同的平台协议进行二次解析编码
            case 1011:
                isWriteFlag = zhongweiExpand(body);
                break;
            case 1013:
                isWriteFlag = heiLongJiangExpand(body);
                break;
        }

        // A true result means the extension has already written the whole payload. Going on would
        // append a second layout after the first one.
        if (isWriteFlag) return;

        T809DriverInfo t809DriverInfo = null;
        ElectronicWaybill electronicWaybill = null;
        switch (mainVehicleInfo.getDataType()) {
            case 4609://上传车辆注册信息
                // Layout: platform ID 11, producer ID 11, terminal model 30, IMEI 15, terminal ID
                // 30 and SIM code 13, which adds up to a fixed 110 bytes.
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                // Every case converts the untyped module to its typed class by a JSON round trip,
                // so a field is filled only when its JSON name matches.
                UpRegister reqRegister = JSON.parseObject(JSONObject.toJSONString(module), UpRegister.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(reqRegister.getProducerId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(reqRegister.getTerminalModelType(), 30));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(reqRegister.getImei(), 15));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(reqRegister.getTerminalId(), 30));
                // The SIM code is first cut or sized to 13 characters by StringUtil and then
                // encoded into 13 GBK bytes.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(reqRegister.getTerminalSimcode(), 13), 13));
                break;
            case 4610://上传实时位置信息
                T809GpsInfo t809GpsInfo = JSON.parseObject(JSONObject.toJSONString(module), T809GpsInfo.class);
                // The position layout is written by T809EnMsgUtils, and each encoded position also
                // bumps this platform's location counter in SystemCache.
                T809EnMsgUtils.setVesion2019Gps(t809GpsInfo.getGps(), body, t809PlatformParam);
                SystemCache.addLoncationCount(t809PlatformParam.getId());
                break;
            case 4611://上传定位补传信息
                ReGpsInfo reGpsInfo = JSON.parseObject(JSONObject.toJSONString(module), ReGpsInfo.class);
                // The count byte is taken from getGnssCnt, not from the length of the list. Each
                // position in the list is then written and counted one by one.
                body.writeByte(reGpsInfo.getGnssCnt());
                for (VehicleGps vehicleGps : reGpsInfo.getGpsList()) {
                    T809EnMsgUtils.setVesion2019Gps(vehicleGps, body, t809PlatformParam);
                    SystemCache.addLoncationCount(t809PlatformParam.getId());
                }
                break;
            case 4615://车辆定位信息交换上报申请
            case 4617://车辆上线请求
                // Both data types share one layout: two 8-byte times, start first and end second,
                // for a total of 16 bytes.
                ExchangeVehicleReq exchangeVehicleReq = JSON.parseObject(JSONObject.toJSONString(module), ExchangeVehicleReq.class);
                body.writeLong(exchangeVehicleReq.getStartTime());//请求交换数据开始时间
                body.writeLong(exchangeVehicleReq.getEndTime());//请求交换数据结束时间
                break;

            case 4618://车辆从业人员上报
                // This case places the 6-byte source header (2-byte type and 4-byte serial) before
                // the driver fields: 6 + 16 + 20 + 40 + 200 + 8 = 290 bytes.
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                t809DriverInfo = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getDriverName(), 16));//驾驶员姓名
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getDriverId(), 20));//驾驶员编号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getLicence(), 40));//驾驶员从业资格证
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getOrgName(), 200));//发证机构名称
                body.writeLong(t809DriverInfo.getValidDate());//驾驶证有效期
                break;
            case 4619://车辆电子运单上报
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                electronicWaybill = JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);
                // The waybill is variable length, so its GBK byte count is written as a 4-byte
                // prefix. An empty waybill yields a length of 0 and no content bytes.
                byte[] ewaybillInfo = CoderUtil.GBKStringToBytes(electronicWaybill.getEwaybillInfo());
                body.writeInt(ewaybillInfo.length);//运单内容数据长度
                if (ewaybillInfo.length > 0) body.writeBytes(ewaybillInfo);//运单内容
                break;

            case 4620://实时上传车辆信息（北京）
                // This uses the same driver layout as 4618 but without the 6-byte source header,
                // so it comes to 284 bytes.
                t809DriverInfo = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getDriverName(), 16));//驾驶员姓名
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getDriverId(), 20));//驾驶员编号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getLicence(), 40));//驾驶员从业资格证
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(t809DriverInfo.getOrgName(), 200));//发证机构名称
                body.writeLong(t809DriverInfo.getValidDate());//驾驶证有效期
                break;
            case 4621://实时上传电子运单（北京）
                electronicWaybill = JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);
                byte[] ewaybill = CoderUtil.GBKStringToBytes(electronicWaybill.getEwaybillInfo());
                body.writeInt(ewaybill.length);//运单内容数据长度
                if (ewaybill.length > 0) body.writeBytes(ewaybill);//运单内容
                break;
            case 4622://车载终端信息上报(无源)
            case 5634://上线驾驶员身份识别信息（北京、辽宁）
                // These data types pass through a prepared payload. fastjson's getBytes turns the
                // value of the "template" field into bytes, and those bytes are written as they
                // are.
                JSONObject json = JSON.parseObject(JSON.toJSONString(module));
                body.writeBytes(json.getBytes("template"));//消息内容
                break;
            case 4672://车载终端信息上报(有源)
                // Generic layout for the active terminal report. It uses a 20-byte terminal ID and
                // is reached only when the protocol extension did not handle 4672.
                SafetyTerminal safetyTerminal = JSON.parseObject(JSONObject.toJSONString(module), SafetyTerminal.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));//平台名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getProducer(), 50));  //厂商
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalModel(), 30));//终端型号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalId(), 20));   //终端ID
                // When the install time is missing, the current epoch second minus 5000 is used
                // instead. For example, now = 1,700,000,000 gives 1,699,995,000.
                body.writeLong(safetyTerminal.getInstallTime() == null ? System.currentTimeMillis() / 1000 - 5000 : safetyTerminal.getInstallTime());//安装时间
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getInstallCompany(), 50));//安装单位名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getContacts(), 20));//联系人
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTelephone(), 20));//联系人电话
                // When the compliance flag is missing it defaults to 1.
                body.writeByte(safetyTerminal.getComplianceRequirements() == null ? 1 : safetyTerminal.getComplianceRequirements());//是否符合合规性要求
                break;

            // There is no break here. This case writes the 6-byte source header and then runs on
            // into 4673, so it is the 4673 layout with 6 bytes in front.
            case 4674://带原始数据头的驾驶员身份识别信息，继续按人脸数据编码
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
            case 4673://辽宁-上线驾驶员身份识别信息
                FacePhotoAuto faceData = JSON.parseObject(JSONObject.toJSONString(module), FacePhotoAuto.class);
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(faceData.getDriver(), 16));//驾驶员姓名
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(faceData.getDriverNo(), 20));//驾驶员编号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(faceData.getQualificationCode(), 40));//驾驶员从业资格证
                body.writeByte(faceData.getPhotoType());//照片信息类型
                // The photo bytes go out behind a 4-byte length. A 10,000-byte photo adds 4 +
                // 10,000 bytes after the 77 bytes of fixed fields before it.
                body.writeInt(faceData.getPhotos().length);//照片长度
                body.writeBytes(faceData.getPhotos());//人脸数据内容
                break;

            case 6145://流媒体视频源图像回传响应消息
                // Response layout: source header of 6 bytes, result 1, server IP 32 and port 2,
                // which gives 41 bytes.
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                RealVideoStartUpAck realVideoStartUpAck = JSON.parseObject(JSONObject.toJSONString(module), RealVideoStartUpAck.class);
                body.writeByte(realVideoStartUpAck.getResult());//服务器应答
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(realVideoStartUpAck.getServerIp(), 32));//服务器IP
                body.writeShort(realVideoStartUpAck.getServerPort());//服务器端口
                break;
            case 6146://流媒体视频源图像回传结束确认
                RealVideoEndAck realVideoEndAck = JSON.parseObject(JSONObject.toJSONString(module), RealVideoEndAck.class);
                body.writeByte(realVideoEndAck.getResult());//服务器应答
                break;
            case 6401://流媒体视频源图像回传请求消息
                FileListMsg fileListMsg = JSON.parseObject(JSONObject.toJSONString(module), FileListMsg.class);
                // The file list is written by writeFiles and has no source header in front of it.
                writeFiles(body, fileListMsg.getFileList());
                break;
            case 6402://图像文件重传指令响应
                // In this case the result byte comes between the 6-byte source header and the file
                // list.
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                RealVideoFileListReqAck realVideoFileListReqAck = JSON.parseObject(JSONObject.toJSONString(module), RealVideoFileListReqAck.class);
                body.writeByte(realVideoFileListReqAck.getResult());
                writeFiles(body, realVideoFileListReqAck.getFileList());
                break;
            case 6657://实时视频或监控视频回放启动确认
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                PlayBackMsgStartUpAck playBackMsgStartUpAck = JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgStartUpAck.class);
                // Unlike 6145, this layout puts the IP and port before the result byte.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(playBackMsgStartUpAck.getServerIp(), 32));//服务器ip
                body.writeShort(playBackMsgStartUpAck.getServerPort());//服务器端口
                body.writeByte(playBackMsgStartUpAck.getResult());//服务器响应结果
                break;
            case 6658://实时视频或监控视频回放启动控制响应
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                PlayBackMsgControlAck playBackMsgControlAck = JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgControlAck.class);
                body.writeByte(playBackMsgControlAck.getResult());//服务器响应结果
                break;
            case 6913://文件下载请求确认
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                // The session ID is written in 2 bytes.
                DownLoadMsgStartUpAck downLoadMsgStartUpAck = JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgStartUpAck.class);
                body.writeByte(downLoadMsgStartUpAck.getResult());//服务器响应结果
                body.writeShort(downLoadMsgStartUpAck.getSessionId());//客户端指定的会话标识
                break;
            case 6914://文件下载结束确认
                // Fixed layout of 1 + 2 + 32 + 2 + 49 + 22 + 200 = 308 bytes, with no source
                // header.
                DownLoadMsgEndInform downLoadMsgEndInform = JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgEndInform.class);
                body.writeByte(downLoadMsgEndInform.getResult());//服务器响应结果
                body.writeShort(downLoadMsgEndInform.getSessionId());//唯一标识
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getServerIp(), 32));//上传服务器ip
                body.writeShort(downLoadMsgEndInform.getTcpPort());//上传TCP端口
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getUserName(), 49));//FTP用户名
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getPassword(), 22));//FTP密码
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getFilePath(), 200));//文件路径
                break;
            case 6915://文件下载控制确认
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
                DownLoadMsgControlAck downLoadMsgControlAck = JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgControlAck.class);
                body.writeByte(downLoadMsgControlAck.getResult());//服务器响应结果
                break;
            case 6916://文件传输进度通知消息
                DownLoadMsgProgressInform downLoadMsgProgressInform = JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgProgressInform.class);
                // In this layout the percentage takes 2 bytes and the session ID takes 1 byte.
                body.writeShort(downLoadMsgProgressInform.getPercent());//当前文件上传完成的百分比
                body.writeByte(downLoadMsgProgressInform.getSessionId());//唯一标识
                break;

        }
    }

    /**
     * Writes a 4-byte file count followed by fixed 32-byte entries: channel 1, start 8, end 8,
     * alarm 8, resource type 1, stream type 1, memory type 1 and size 4. For example, three files
     * take 4 + 96 = 100 bytes.
     */
    private void writeFiles(ByteBuf body, List<FileList> fileList) {
        // A null list and an empty list are encoded the same way, as a single count of 0 with no
        // entries.
        if (fileList == null || fileList.isEmpty()) {
            body.writeInt(0);
            return;
        }
        body.writeInt(fileList.size());//文件个数
        for (FileList f : fileList) {
            body.writeByte(f.getChannelId());//通道号
            body.writeLong(f.getStartTime());//开始时间
            body.writeLong(f.getEndTime());//结束时间
            body.writeLong(f.getAlarmType());//报警标志
            body.writeByte(f.getAvitemType());//音视频资源类型
            body.writeByte(f.getStreamType());//码流类型
            body.writeByte(f.getMemType());//存储器类型
            body.writeInt(f.getFileSize());//文件大小
        }
    }

    /**
     * 黑龙江拓展
     *
     * @param body 消息体缓冲区
     * @return 是否已写入
     */
    private boolean heiLongJiangExpand(ByteBuf body) {
        // Returns false for any data type it does not recognise, so setModule then goes on to its
        // generic switch.
        switch (mainVehicleInfo.getDataType()) {
            case 4624:
                SafetyTerminal safetyTerminal = JSON.parseObject(JSONObject.toJSONString(module), SafetyTerminal.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));//平台名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getProducer(), 50));  //厂商
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalModel(), 30));//终端型号
                // In this layout the terminal ID field is 30 bytes wide, as are the serial number
                // field and the model field.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalId(), 30));   //终端ID
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalSerialNumber(), 30));  //终端序号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getHardwareVersionNumber(), 20)); //硬件版本
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getSoftwareVersionNumber(), 20)); //软件版本
                // When a date is missing, the manufacture and inspection dates fall back to the
                // current epoch second. The install date falls back to 5000 seconds earlier than
                // that.
                body.writeLong(Objects.isNull(safetyTerminal.getManufactureTime()) ? System.currentTimeMillis() / 1000 : safetyTerminal.getManufactureTime()); //生产日期
                body.writeLong(Objects.isNull(safetyTerminal.getInstallTime()) ? System.currentTimeMillis() / 1000 - 5000 : safetyTerminal.getInstallTime());//安装日期
                body.writeLong(Objects.isNull(safetyTerminal.getInspectionTime()) ? System.currentTimeMillis() / 1000 : safetyTerminal.getInspectionTime());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTelephone(), 20));//联系人电话
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTransportationEnterprises(), 50));//所属运输企业
                return true;
            case 4625:
                RepairTerminal repairTerminal = JSON.parseObject(JSONObject.toJSONString(module), RepairTerminal.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));//平台名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(repairTerminal.getProducer(), 50));  //厂商
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(repairTerminal.getTerminalModel(), 30));//终端型号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(repairTerminal.getTerminalId(), 30));   //终端ID
                // When the repair time is missing, the current epoch second is written in its
                // place.
                body.writeLong(Objects.isNull(repairTerminal.getRepartTime()) ? System.currentTimeMillis() / 1000 : repairTerminal.getRepartTime());//检修日期
                body.writeByte(repairTerminal.getFaultType());  //故障类型
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(repairTerminal.getTransportationEnterprises(), 50));//所属运输企业
                return true;
            case 4626:
                // This uses the 4625 layout with an 8-byte repair-finish time added at the end,
                // which also falls back to now when missing.
                RepairTerminal rt = JSON.parseObject(JSONObject.toJSONString(module), RepairTerminal.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));//平台名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(rt.getProducer(), 50));  //厂商
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(rt.getTerminalModel(), 30));//终端型号
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(rt.getTerminalId(), 30));   //终端ID
                body.writeLong(Objects.isNull(rt.getRepartTime()) ? System.currentTimeMillis() / 1000 : rt.getRepartTime());//检修日期
                body.writeByte(rt.getFaultType());  //故障类型
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(rt.getTransportationEnterprises(), 50));//所属运输企业
                body.writeLong(Objects.isNull(rt.getRepartFinishTime()) ? System.currentTimeMillis() / 1000 : rt.getRepartFinishTime());//检修完成日期
                return true;
            default:
                return false;
        }

    }

    /**
     * 中位定制扩展
     *
     * @param body 消息体缓冲区
     * @return 是否已写入
     */
    private boolean zhongweiExpand(ByteBuf body) {
        // Only the three data types handled here take priority over the generic switch, and any
        // other type returns false.
        switch (mainVehicleInfo.getDataType()) {
            case 4672://车载终端信息上报(有源)
                SafetyTerminal safetyTerminal = JSON.parseObject(JSONObject.toJSONString(module), SafetyTerminal.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));//平台名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getProducer(), 50));  //厂商
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalModel(), 30));//终端型号
                // This version of the active terminal report widens the terminal ID to 30 bytes,
                // compared with 20 bytes in the generic case.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalId(), 30));   //终端ID
                body.writeLong(safetyTerminal.getInstallTime() == null ? System.currentTimeMillis() / 1000 - 5000 : safetyTerminal.getInstallTime());//安装时间
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getInstallCompany(), 50));//安装单位名称
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getContacts(), 20));//联系人
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTelephone(), 20));//联系人电话
                body.writeByte(safetyTerminal.getComplianceRequirements() == null ? 1 : safetyTerminal.getComplianceRequirements());//是否符合合规性要求
                return true;
            // There is no break here. The sync request writes the 6-byte source header and then
            // runs on into 5640, so both write the same raw bytes after it.
            case 5639://静态信息同步
                body.writeShort(mainVehicleInfo.getSourceDataType());//原始数据类型
                body.writeInt(mainVehicleInfo.getSourceMsgSn());//原始数据序号
            case 5640://静态信息同步应答
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                // The payload is logged as text before being written, and its bytes are passed
                // through with no fixed width applied.
                logger.info("静态信息同步：{}", CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                return true;
            default:
                return false;
        }
    }
}
