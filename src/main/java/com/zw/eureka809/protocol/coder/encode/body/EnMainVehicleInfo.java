/*
 * Encodes vehicle dynamic exchange and related uploads in the 2011 layout, falling back to the
 * 2019 encoders wherever the structure is shared. toBody routes 0x15xx and 0x16xx data types to
 * the 2019 control and base-message encoders, with false as their last argument. Bodies with no
 * sub-data, and unlisted non-0x14 types, go to the 2019 superclass. The listed 0x12xx and 0x14xx
 * types get a 2011 payload built in a scratch buffer, which EnUpCtrlMsg19.vehicleBody wraps.
 * Unlisted 0x14xx types get the 2019 warning body prefixed with the vehicle number and color.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
import com.zw.common.utils.T809EnMsgUtils;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.v2019.encode.body.EnMainVehicleInfo19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpBaseMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpCtrlMsg19;
import com.zw.eureka809.protocol.v2019.encode.body.EnUpWarnMsg19;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 2011版上传内容编码：2011版结构不同的类型在此编码，其余按2019版结构(EnMainVehicleInfo19)；
 * 0x14xx带车辆头，0x15xx、0x16xx应答不带原始数据类型与序号
 */
public class EnMainVehicleInfo extends EnMainVehicleInfo19 {
    private final T809Message t809Message;
    private final T809PlatformParam t809PlatformParam;
    private final MainVehicleInfo mainVehicleInfo;

    public EnMainVehicleInfo(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message, t809Manager, t809PlatformParam);
        this.t809Message = t809Message;
        this.t809PlatformParam = t809PlatformParam;
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
    }

    @Override
    public ByteBuf toBody() {
        int dataType = mainVehicleInfo.getDataType();
        // The high byte selects the family: 0x1502 >> 8 is 0x15, so that type goes to
        // EnUpCtrlMsg19 and the switch below is never reached.
        switch (dataType >> 8) {
            case 0x15:
                return new EnUpCtrlMsg19(t809Message, t809Manager, t809PlatformParam, false).toBody();
            case 0x16:
                return new EnUpBaseMsg19(t809Message, t809Manager, t809PlatformParam, false).toBody();
            default:
                break;
        }
        // With no sub-data there is no 2011 payload to build, so the 2019 superclass encodes the
        // whole body.
        if (mainVehicleInfo.getData() == null) {
            return super.toBody();
        }
        // The sub-data is serialized once to JSON text, and each case re-parses it into the module
        // class it needs.
        String module = JSON.toJSONString(mainVehicleInfo.getData());
        ByteBuf data = Unpooled.buffer();
        UpWarn warn;
        switch (dataType) {
            case 0x1201://上传车辆注册信息
                UpRegister register = JSON.parseObject(module, UpRegister.class);
                // The platform ID comes from the platform parameters, not from the message. Every
                // field here is fixed width: 11 + 11 + 20 + 7 + 12 = 61 bytes.
                data.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                data.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProducerId(), 11));
                data.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalModelType(), 20));
                data.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalId(), 7));
                // The SIM code is first cut to 12 characters, then written as exactly 12 GBK
                // bytes.
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(register.getTerminalSimcode(), 12), 12));
                break;
            case 0x1202://上传实时位置信息
                T809EnMsgUtils.setVesion2013Gps(JSON.parseObject(module, T809GpsInfo.class).getGps(), data);
                // Each encoded position adds one to this platform's location count in SystemCache.
                // A 0x1203 batch of 5 positions adds 5.
                SystemCache.addLoncationCount(t809PlatformParam.getId());
                break;
            case 0x1203://上传定位补传信息
                ReGpsInfo reGpsInfo = JSON.parseObject(module, ReGpsInfo.class);
                // The count byte comes from gnssCnt, while the loop writes every list entry in
                // list order.
                data.writeByte(reGpsInfo.getGnssCnt());
                for (VehicleGps vehicleGps : reGpsInfo.getGpsList()) {
                    T809EnMsgUtils.setVesion2013Gps(vehicleGps, data);
                    SystemCache.addLoncationCount(t809PlatformParam.getId());
                }
                break;
            case 0x120A://上报驾驶员身份信息应答
            case 0x120C://主动上报驾驶员身份信息
                T809DriverInfo driver = JSON.parseObject(module, T809DriverInfo.class);
                // Driver fields are fixed widths of 16, 20, 40 and 200 bytes, 276 in all.
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getDriverName(), 16));
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getDriverId(), 20));
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getLicence(), 40));
                data.writeBytes(CoderUtil.GBKStringToBytesByLen(driver.getOrgName(), 200));
                break;
            case 0x120B://上报车辆电子运单应答(0x120D两版结构相同)
                byte[] ewaybill = CoderUtil.GBKStringToBytes(JSON.parseObject(module, ElectronicWaybill.class).getEwaybillInfo());
                // The waybill length is the GBK byte count and is written before the bytes.
                data.writeInt(ewaybill.length);
                data.writeBytes(ewaybill);
                break;
            case 0x1401://报警督办应答
                SupervisionAck ack = JSON.parseObject(module, SupervisionAck.class);
                // Supervision reply payload: a 4-byte message serial number, then one result byte,
                // 5 bytes in all.
                data.writeInt(ack.getMsgSn());
                data.writeByte(ack.getResult());
                break;
            case 0x1402://上报报警信息
                warn = JSON.parseObject(module, UpWarn.class);
                // The content is encoded first so its GBK byte length can be written ahead of it.
                // The fixed part is 1 + 2 + 8 + 4 + 4 = 19 bytes.
                byte[] content = CoderUtil.GBKStringToBytes(warn.getInfoContent());
                data.writeByte(warn.getWarnSrc());
                data.writeShort(warn.getWarnType());
                data.writeLong(warn.getWarnTime());
                data.writeInt(warn.getInfoId());
                data.writeInt(content.length);
                data.writeBytes(content);
                break;
            case 0x1403://主动上报报警处理结果信息
                warn = JSON.parseObject(module, UpWarn.class);
                // Handling result payload: a 4-byte info ID, then one result byte.
                data.writeInt(warn.getInfoId());
                data.writeByte(warn.getResult());
                break;
            default:
                // The scratch buffer is released on this path because both exits below build their
                // own body and never use it.
                data.release();
                // An unlisted type such as 0x1411 gives 0x1411 >> 8 = 0x14 and takes this branch.
                // Any other unlisted type, such as 0x1207, goes to the superclass.
                if (dataType >> 8 == 0x14) {
                    // 2011版无此结构：车辆头后接2019版的数据类型、长度、数据
                    ByteBuf warnBody = new EnUpWarnMsg19(t809Message, t809Manager, t809PlatformParam).toBody();
                    ByteBuf body = Unpooled.buffer();
                    // Vehicle header: the number bytes from GBKVehicleNoToBytes, then one color
                    // byte mapped for this platform's protocol type.
                    body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
                    body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(), mainVehicleInfo.getVehicleColor()));
                    body.writeBytes(warnBody);
                    // warnBody has been copied into body, so releasing it frees only the 2019
                    // encoder's buffer.
                    warnBody.release();
                    return body;
                }
                return super.toBody();
        }
        // Only the listed types reach here. vehicleBody builds the final body from the vehicle
        // info, the platform parameters and this payload.
        return EnUpCtrlMsg19.vehicleBody(mainVehicleInfo, t809PlatformParam, data);
    }
}
