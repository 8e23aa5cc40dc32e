/*
 * Reads a message head in wire order at construction, advancing the reader index past it. It keeps
 * the whole frame so that isValidity can later check the declared length and CRC against the raw
 * bytes.
 */
package com.zw.eureka809.protocol.coder.decode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * 消息头解码：version 为2019协议类型(或2019)时读30字节头，否则22字节头
 */
public class T809DeCodeHead {

    private final T809MsgHead msgHead = new T809MsgHead();

    /** 整帧(含头尾标识) */
    private final ByteBuf frame;

    public T809DeCodeHead(ByteBuf in, Integer version) {
        this.frame = in;
        // The reader index must already point at the length field; unsigned 32-bit values are
        // narrowed to int.
        msgHead.setMsgLength((int) in.readUnsignedInt());
        msgHead.setMsgSN((int) in.readUnsignedInt());
        msgHead.setMsgID(in.readUnsignedShort());
        msgHead.setMsgGNSSCenterId((int) in.readUnsignedInt());
        byte[] versionFlag = new byte[3];
        in.readBytes(versionFlag);
        msgHead.setVersionFlag(versionFlag);
        msgHead.setEncryptFlag((int) in.readUnsignedByte());
        msgHead.setEncryptKey(in.readUnsignedInt());
        // Either the plain number 2019 or a 2019 protocol type code adds the 8-byte time field.
        if (Objects.equals(version, 2019) || T809ConstantUtil.get2019ProtocolType(version)) {
            msgHead.setTime(in.readLong());
        }
    }

    public T809MsgHead getMsgHead() {
        return msgHead;
    }

    /**
     * 数据长度与整帧长度一致，且校验码正确
     */
    public boolean isValidity(Integer protocolType) {
        // writerIndex counts every byte of the frame, first and last included, whatever the reader
        // index is.
        int total = frame.writerIndex();
        // A frame shorter than four bytes has no room for both flags and the CRC, so it is
        // rejected.
        if (!Objects.equals(msgHead.getMsgLength(), total) || total < 4) {
            return false;
        }
        byte[] bytes = new byte[total];
        frame.getBytes(0, bytes);
        // The CRC is big-endian in the two bytes before the last. It covers the bytes between the
        // first byte and the CRC, so a 30-byte frame checks indexes 1 to 26.
        int crc = ((bytes[total - 3] & 0xFF) << 8) | (bytes[total - 2] & 0xFF);
        return CoderUtil.crc16(bytes, 1, total - 4) == crc;
    }
}
