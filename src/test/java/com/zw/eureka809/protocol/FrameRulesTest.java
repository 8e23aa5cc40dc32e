/*
 * Checks the framing rules end to end: frames built by the encoder are escaped and bracketed by
 * 0x5B/0x5D, and the buffer splitter reassembles them from arbitrary chunks and unescapes them.
 * The head validity check rejects a changed CRC or MSG_LENGTH, and the body cipher is an XOR
 * stream that round-trips. The second test drives the full data decoder with a mocked manager, so
 * a valid encrypted login reply comes out decrypted while the corrupted copies written around it
 * are dropped.
 */
package com.zw.eureka809.protocol;

import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.LoginAck;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.ConverUtil;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeHead;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;
import com.zw.eureka809.protocol.coder.factory.T809BufferDecoder;
import com.zw.eureka809.protocol.coder.factory.T809DataDecoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class FrameRulesTest {

    /**
     * Key written into every head by frame(); its bytes 5A 5E 12 34 include two escapable values,
     * so the key field exercises escaping too.
     */
    static final long KEY = 0x5A5E1234L;

    /**
     * Cipher constants read both by the encoder and by encryptm; the reference keystream in the
     * second test repeats these numbers literally, so changing them here breaks that test.
     */
    static T809PlatformParam param() {
        T809PlatformParam p = new T809PlatformParam();
        p.setId("p");
        p.setProtocolType(0);
        p.setM1(30000000L);
        p.setIa1(20000000L);
        p.setIc1(20000000L);
        return p;
    }

    /** An escaped 2011 frame: centre id 0x5B5D, sn 7, the given body, encrypted with KEY when asked. */
    static byte[] frame(int msgId, byte[] body, int encrypt) {
        T809MsgHead h = new T809MsgHead();
        h.setMsgID(msgId);
        h.setMsgSN(7);
        h.setMsgGNSSCenterId(0x5B5D);
        h.setEncryptFlag(encrypt);
        h.setEncryptKey(KEY);
        T809EnCodeMsg m = new T809EnCodeMsg(h, null) {
            public ByteBuf toBody() {
                return null;
            }
        };
        // toBuf lays out head, body and CRC with these params, and toBufMeg escapes the result and
        // adds the two flags, as the first test's assertions check.
        return ByteBufUtil.getBytes(m.toBufMeg(m.toBuf(body, param())));
    }

    /** Frames the splitter gives (unescaped, flags kept) for the bytes written. */
    static byte[][] split(byte[]... writes) {
        // Returning the buffer unchanged exposes the splitter's own output: one unescaped frame
        // per flag pair, with both flags still in place.
        EmbeddedChannel ch = new EmbeddedChannel(new T809BufferDecoder() {
            protected Object decode(ByteBuf in, Channel c) {
                return in;
            }
        });
        for (byte[] w : writes) {
            ch.writeInbound(Unpooled.wrappedBuffer(w));
        }
        byte[][] out = new byte[ch.inboundMessages().size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = ByteBufUtil.getBytes((ByteBuf) ch.readInbound());
        }
        return out;
    }

    static boolean valid(byte[] f) {
        ByteBuf b = Unpooled.wrappedBuffer(f);
        // Skips the start flag so the head decoder begins at MSG_LENGTH.
        b.readByte();
        return new T809DeCodeHead(b, 0).isValidity(0);
    }

    @Test
    void escapingCrcLengthAndSplitting() {
        // Check value of CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) for "123456789", pinning
        // the variant crc16 computes.
        assertEquals(0x29B1, CoderUtil.crc16("123456789".getBytes(), 0, 9));
        byte[] f = frame(0x1002, new byte[] {0x5B, 0x5A, 0x5D, 0x5E, 1}, 0);
        String hex = ConverUtil.getHexBytes(f);
        assertTrue(f[0] == 0x5B && f[f.length - 1] == 0x5D, hex);
        for (int i = 1; i < f.length - 1; i++) {
            assertTrue(f[i] != 0x5B && f[i] != 0x5D, hex);
        }
        // Each special byte becomes a pair (5B→5A01, 5A→5A02, 5D→5E01, 5E→5E02), so centre
        // 00005B5D is sent as 00005A015E01 and body 5B5A5D5E01 as 5A015A025E015E0201.
        assertTrue(hex.contains("00005A015E0101020F005A025E021234" + "5A015A025E015E0201"), hex);

        // The first chunk is junk ending in an end flag with no start flag and must yield nothing;
        // the whole frame, then the same frame cut after byte 9, must each yield one identical
        // frame.
        byte[][] frames = split(new byte[] {0x11, 0x5D}, f, Arrays.copyOf(f, 9),
                Arrays.copyOfRange(f, 9, f.length));
        assertEquals(2, frames.length);
        byte[] raw = frames[0];
        assertArrayEquals(raw, frames[1]);
        // Two flags, a 22-byte head, the 5-byte body and a 2-byte CRC; MSG_LENGTH counts all of
        // them, hence 0000001F (31) below.
        assertEquals(2 + 22 + 5 + 2, raw.length);
        // Head fields in order: length 0000001F, sn 00000007, msg ID 1002, centre 00005B5D,
        // version 01020F, encrypt flag 00, key 5A5E1234, then the unescaped body.
        assertEquals("0000001F00000007100200005B5D01020F005A5E12345B5A5D5E01",
                ConverUtil.getHexBytes(raw).substring(2, 2 + 2 * 27));
        // The CRC covers everything between the start flag and the CRC itself, stored big-endian
        // just before the end flag.
        int crc = CoderUtil.crc16(raw, 1, raw.length - 4);
        assertEquals(crc, (raw[raw.length - 3] & 0xFF) << 8 | raw[raw.length - 2] & 0xFF);
        assertTrue(valid(raw));

        byte[] badCrc = raw.clone();
        // Index 8 is the last byte of the sn, so the content no longer matches the CRC.
        badCrc[8]++;
        byte[] badLength = raw.clone();
        // Index 4 is the low byte of MSG_LENGTH, turning 31 into 32.
        badLength[4]++;
        assertFalse(valid(badCrc));
        assertFalse(valid(badLength));
    }

    @Test
    void encryptedBodyRoundTripsAndBadFramesAreDropped() {
        byte[] plain = {0, 0x12, 0x34, 0x56, 0x78};
        byte[] cipher = plain.clone();
        long k = KEY;
        for (int i = 0; i < cipher.length; i++) {
            // Each step's key is IA1 * (key mod M1) + IC1 cut to 32 bits, and bits 20-27 of it are
            // XORed into the byte; being an XOR, the same call also decrypts.
            k = (20000000L * (k % 30000000L) + 20000000L) & 0xFFFFFFFFL;
            cipher[i] ^= (byte) (k >> 20);
        }
        assertArrayEquals(cipher, T809BufferDecoder.encryptm(KEY, plain, 5, param()));
        assertArrayEquals(plain, T809BufferDecoder.encryptm(KEY, cipher, 5, param()));
        // A key of 0 gives the same stream as key 1.
        assertArrayEquals(T809BufferDecoder.encryptm(1, plain, 5, param()), T809BufferDecoder.encryptm(0, plain, 5, param()));
        byte[] f = frame(0x1002, plain, 1);
        byte[] raw = split(f)[0];
        // The body starts at 23 (start flag plus 22-byte head) and travels encrypted; raw[18] is
        // the encrypt flag at head offset 17.
        assertArrayEquals(cipher, Arrays.copyOfRange(raw, 23, 28));
        assertEquals(1, raw[18]);

        T809Manager manager = mock(T809Manager.class);
        when(manager.getPlateIdByChannel(anyString())).thenReturn("p");
        when(manager.getPlatformInfoByPlateId("p")).thenReturn(param());
        // The mock maps any channel to plate "p" and its cipher constants, which the decoder needs
        // to decrypt the body.
        EmbeddedChannel ch = new EmbeddedChannel(new T809DataDecoder(manager, 1, 0));
        byte[] badCrc = f.clone();
        badCrc[8]++;
        byte[] badLength = f.clone();
        badLength[4]++;
        // No byte before index 9 of this frame is escaped, so indices 4 and 8 hit MSG_LENGTH and
        // sn exactly as in the first test.
        ch.writeInbound(Unpooled.wrappedBuffer(badCrc), Unpooled.wrappedBuffer(f), Unpooled.wrappedBuffer(badLength));
        T809Message msg = ch.readInbound();
        assertNull(ch.readInbound());
        LoginAck ack = (LoginAck) msg.getMsgBody();
        assertEquals(0, ack.getResult());
        // Result 0 and verify code 0x12345678 are the plain body bytes, so the decoder decrypted
        // it with KEY.
        assertEquals(0x12345678, ack.getVerifyCode());
        assertEquals(0x5B5D, msg.getMsgHead().getMsgGNSSCenterId());
    }
}
