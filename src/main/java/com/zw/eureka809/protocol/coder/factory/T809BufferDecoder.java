/*
 * Splits the inbound byte stream into frames bounded by 0x5B and 0x5D, undoes the escape pairs,
 * and hands each rebuilt frame to the subclass decode. The loop runs until no complete frame
 * remains, so one read can emit several messages. A partial frame is left in the buffer for the
 * next read. encryptm is a static helper for the payload cipher.
 */
package com.zw.eureka809.protocol.coder.factory;

import com.zw.common.domain.t809.T809PlatformParam;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

/**
 * 809拆包：按0x5B..0x5D切分数据帧并反转义，交给子类解码
 */
public abstract class T809BufferDecoder extends ByteToMessageDecoder {

    /**
     * 解码一帧(已反转义，含头尾标识)；返回null时丢弃
     */
    protected abstract Object decode(ByteBuf in, Channel channel);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        while (true) {
            int start = in.indexOf(in.readerIndex(), in.writerIndex(), (byte) 0x5B);
            if (start < 0) {
                // Bytes before a start flag are discarded. With no start flag at all, the whole
                // readable region is dropped.
                in.skipBytes(in.readableBytes());
                return;
            }
            int end = in.indexOf(start + 1, in.writerIndex(), (byte) 0x5D);
            if (end < 0) {
                // Incomplete frame: the reader rewinds to the start flag so the frame is retried
                // when more bytes arrive, and any bytes before it are skipped.
                in.readerIndex(start);
                return;
            }
            ByteBuf frame = Unpooled.buffer(end - start + 1);
            frame.writeByte(0x5B);
            for (int i = start + 1; i < end; i++) {
                int b = in.getUnsignedByte(i);
                // Escape pairs: 5A 01 becomes 5B, 5A 02 becomes 5A, 5E 01 becomes 5D, 5E 02
                // becomes 5E. Any other second byte yields the escape byte itself. An escape byte
                // just before the end flag is copied unchanged.
                if ((b == 0x5A || b == 0x5E) && i + 1 < end) {
                    int next = in.getUnsignedByte(++i);
                    frame.writeByte(b == 0x5A ? (next == 0x01 ? 0x5B : 0x5A) : (next == 0x01 ? 0x5D : 0x5E));
                } else {
                    frame.writeByte(b);
                }
            }
            frame.writeByte(0x5D);
            // The reader moves past the end flag before decode runs. A null result from decode
            // drops just this frame.
            in.readerIndex(end + 1);
            Object msg = decode(frame, ctx.channel());
            if (msg != null) {
                out.add(msg);
            }
        }
    }

    /**
     * 809报文加解密(同一运算)：key = IA1 * (key % M1) + IC1，逐字节异或 (key >> 20) & 0xFF
     */
    public static byte[] encryptm(long key, byte[] bytes, int len, T809PlatformParam platform) {
        // A zero or missing M1 becomes 1, which avoids a modulo by zero. A missing IA1 or IC1
        // counts as 0.
        long m1 = platform.getM1() == null || platform.getM1() == 0 ? 1 : platform.getM1();
        long ia1 = platform.getIa1() == null ? 0 : platform.getIa1();
        long ic1 = platform.getIc1() == null ? 0 : platform.getIc1();
        // The key is taken as unsigned 32 bits, and 0 becomes 1. With IA1 = 0 and IC1 = 0, every
        // key byte is 0, so the output equals the input.
        long k = key == 0 ? 1 : key & 0xFFFFFFFFL;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            // The key advances before each byte, so even the first byte uses an updated key. The
            // mask keeps it within 32 bits. len must not exceed bytes.length.
            k = (ia1 * (k % m1) + ic1) & 0xFFFFFFFFL;
            result[i] = (byte) (bytes[i] ^ ((k >> 20) & 0xFF));
        }
        return result;
    }
}
