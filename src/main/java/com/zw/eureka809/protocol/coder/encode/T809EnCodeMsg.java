/*
 * Turns a message into wire bytes in two passes. toBuf writes the head, the body (encrypted when
 * the head's flag is 1) and a CRC over both. toBufMeg then escapes the four reserved byte values
 * and wraps the result in 0x5B and 0x5D. Subclasses supply the body through toBody. The platform's
 * protocol type decides whether the head carries the 8-byte time field. toBufMeg releases its
 * input, so the buffer from toBuf must not be used afterwards.
 */
package com.zw.eureka809.protocol.coder.encode;

import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.factory.T809BufferDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * 809消息编码基类：子类写消息体，本类加消息头、加密、校验码、转义与头尾标识
 */
public abstract class T809EnCodeMsg {

    protected T809MsgHead msgHead;

    protected T809Manager t809Manager;

    public T809EnCodeMsg(T809MsgHead msgHead, T809Manager t809Manager) {
        this.msgHead = msgHead;
        this.t809Manager = t809Manager;
    }

    /** 消息体，无消息体时返回null */
    public abstract ByteBuf toBody();

    /**
     * 消息头 + 消息体(需要时加密) + 校验码，未转义、不含头尾标识
     */
    public ByteBuf toBuf(byte[] body, T809PlatformParam platform) {
        boolean is2019 = T809ConstantUtil.get2019ProtocolType(platform.getProtocolType());
        byte[] data = body == null ? new byte[0] : body;
        if (msgHead.getEncryptFlag() == 1) {
            // Encryption runs before the length is computed, so the length reflects the encrypted
            // body.
            data = T809BufferDecoder.encryptm(msgHead.getEncryptKey(), data, data.length, platform);
        }
        // 整帧长度：头尾标识2 + 消息头 + 消息体 + 校验码2
        int length = 2 + (is2019 ? 30 : 22) + data.length + 2;
        // A 2011-layout message with a 10-byte body gives 2 + 22 + 10 + 2 = 36. The head object is
        // updated to match the value written below.
        msgHead.setMsgLength(length);
        // This buffer holds everything except the two flag bytes, so it ends up two bytes short of
        // length.
        ByteBuf buf = Unpooled.buffer(length);
        buf.writeInt(length);
        buf.writeInt(msgHead.getMsgSN());
        buf.writeShort(msgHead.getMsgID());
        buf.writeInt(msgHead.getMsgGNSSCenterId());
        buf.writeBytes(msgHead.getVersionFlag());
        buf.writeByte(msgHead.getEncryptFlag());
        buf.writeInt(msgHead.getEncryptKey().intValue());
        if (is2019) {
            buf.writeLong(msgHead.getTime());
        }
        buf.writeBytes(data);
        // The CRC covers every byte written so far, from the length field through the body, read
        // from the array backing this heap buffer.
        buf.writeShort(CoderUtil.crc16(buf.array(), buf.arrayOffset(), buf.writerIndex()));
        return buf;
    }

    /**
     * 转义并加头尾标识
     */
    public ByteBuf toBufMeg(ByteBuf buf) {
        // Escaping can double bytes; the capacity is only an initial size, and the buffer grows as
        // needed.
        ByteBuf out = Unpooled.buffer(buf.readableBytes() + 8);
        out.writeByte(0x5B);
        while (buf.isReadable()) {
            int b = buf.readUnsignedByte();
            // A body byte 0x5B becomes 0x5A 0x01, and 0x5A itself becomes 0x5A 0x02; the same
            // scheme applies to 0x5D and 0x5E. Flag values therefore never appear inside the
            // frame.
            switch (b) {
                case 0x5B:
                    out.writeByte(0x5A).writeByte(0x01);
                    break;
                case 0x5A:
                    out.writeByte(0x5A).writeByte(0x02);
                    break;
                case 0x5D:
                    out.writeByte(0x5E).writeByte(0x01);
                    break;
                case 0x5E:
                    out.writeByte(0x5E).writeByte(0x02);
                    break;
                default:
                    out.writeByte(b);
            }
        }
        out.writeByte(0x5D);
        // The input is released once it has been fully read, so callers must not touch it
        // afterwards.
        buf.release();
        return out;
    }
}
