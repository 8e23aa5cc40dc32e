/*
 * Integration tests of the slave link, driven both through a stub upper platform and through raw
 * sockets that write 2011-head frames by hand. They check that a connect is accepted only with the
 * main link's verify code, link test and logout, that a slave link opened after a main re-login
 * survives, and how each downward business message reaches the backend. They also check serial-gap
 * logging, 2019 bodies, the 0x1102 answer to a 2019 manage request, and that a frame from an
 * unknown centre closes the connection. The helpers build, escape and unescape frames exactly as
 * the server expects.
 */
package com.zw.eureka809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.eureka809.task.QuartScheduledService;

import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import stubs.UpperPlatform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

@ExtendWith(OutputCaptureExtension.class)
class SlaveLinkTest extends T809TestBase {

    /**
     * The plate in GBK, padded to 21 bytes by vehicle(); the backend body must decode it back to
     * the same text.
     */
    private static final byte[] PLATE = "京A12345".getBytes(Charset.forName("GBK"));

    @Autowired
    QuartScheduledService quart;

    @Test
    void connectNeedsTheMainLinksVerifyCodeBeforeAnythingElse() throws Exception {
        String id = "slvcon" + RUN;
        UpperPlatform up = ready(id, 0);
        // The current branch channel is kept so the test can show that a refused connect does not
        // replace it.
        Channel branch = manager.getChannelManager().getBranchChannelInfo(id).getChannel();
        try (Socket s = raw(port2013)) {
            // A connect on a raw connection with a verify code one higher than the stub's must get
            // result 1.
            send(s, 1, 0x9001, column(id, "center_id"), u32(up.verifyCode() + 1));
            assertEquals(1, reply(s, 0x9002)[0]);
        }
        assertSame(branch, manager.getChannelManager().getBranchChannelInfo(id).getChannel());

        String other = "slvnone" + RUN;
        // A centre id derived from the platform id, in the range 10000 to 109999.
        int centre = Math.abs(other.hashCode() % 100000) + 10000;
        jdbc.execute(insertSql(other, centre, 1, 0, 30001, "pass1234", 0));
        post(other, "open");
        try (Socket s = raw(port2013)) {
            // A business frame is sent before any slave connect, then a connect with code 0, for a
            // platform whose main link has not logged in.
            send(s, 1, 0x9200, centre, vehicle(2, 0x9201, new byte[] {1}));
            send(s, 2, 0x9001, centre, u32(0));
            assertEquals(1, reply(s, 0x9002)[0]);
        }
        // The early 0x9200 must not reach the backend within 1.5 s, and branch_status must stay 0.
        assertNull(awaitTrue(() -> find(other, 0x9200), 1500));
        assertEquals(0, column(other, "branch_status"));
    }

    @Test
    void linkTestIsAnsweredAndLogoutClosesTheBranch() throws Exception {
        String id = "slvlog" + RUN;
        UpperPlatform up = ready(id, 0);
        // A link test on the slave link is answered with 0x9006.
        up.send("slave", 0x9005, new byte[0]);
        awaitFrame(up, "slave", 0x9006);
        Channel branch = manager.getChannelManager().getBranchChannelInfo(id).getChannel();
        // A logout (0x9003) carrying the verify code is answered with 0x9004, closes the branch
        // and sets branch_status 0; the backend also receives the code.
        up.send("slave", 0x9003, u32(up.verifyCode()));
        awaitFrame(up, "slave", 0x9004);
        assertNotNull(awaitTrue(() -> !branch.isActive(), 20000));
        assertNotNull(awaitTrue(() -> Integer.valueOf(0).equals(column(id, "branch_status")), 20000));
        assertEquals((int) up.verifyCode(), body(id, 0x9003).getIntValue("verifyCode"));
    }

    @Test
    void newSlaveLinkAfterTheMainLinkLogsInAgainStaysUp() throws Exception {
        String id = "slvre" + RUN;
        UpperPlatform up = ready(id, 0);
        Channel main = manager.getChannelManager().getMainChannelInfo(id).getChannel();
        // After the main link drops and logs in again, the stub opens a new slave link. That link
        // must survive the cleanup of the old one and keep answering and forwarding.
        up.dropMain();
        assertNotNull(awaitTrue(() -> manager.getChannelManager().getMainChannelInfo(id).getChannel() != main, 20000));
        quart.reconnectionMainLink();
        assertEquals(0, awaitFrame(up, "slave", 0x9002).body[0]);
        up.send("slave", 0x9005, new byte[0]);
        awaitFrame(up, "slave", 0x9006);
        up.send("slave", 0x9200, vehicle(2, 0x9202, new byte[] {5}));
        assertArrayEquals(new byte[] {5}, body(id, 0x9200).getBytes("data"));
        assertEquals(1, column(id, "branch_status"));
    }

    @Test
    void downwardMessagesReachTheBackendAndSnGapsAreLogged(CapturedOutput out) throws Exception {
        String id = "slvbiz" + RUN;
        UpperPlatform up = ready(id, 0);
        for (int msgId : new int[] {0x9200, 0x9400, 0x9500, 0x9600, 0x9800, 0x9900, 0x9A00, 0x9B00, 0x9C00}) {
            // The data starts with the id's high byte and contains 0x5B, so every frame exercises
            // escaping.
            byte[] data = {(byte) (msgId >> 8), 0x5B, 9};
            // The sub-type is msgId + 1, for example 0x9201 under 0x9200.
            up.send("slave", msgId, vehicle(2, msgId + 1, data));
            JSONObject b = body(id, msgId);
            assertEquals("京A12345", b.getString("vehicleNo"));
            assertEquals(2, b.getIntValue("vehicleColor"));
            assertEquals(msgId + 1, b.getIntValue("dataType"));
            assertArrayEquals(data, b.getBytes("data"), Integer.toHexString(msgId));
        }
        // 0x9300 carries a bare type-length-data body with no plate or colour.
        up.send("slave", 0x9300, exchange(0x9301, new byte[] {4, 5}));
        JSONObject b = body(id, 0x9300);
        assertEquals(0x9301, b.getIntValue("dataType"));
        assertArrayEquals(new byte[] {4, 5}, b.getBytes("data"));
        // The 0x9101 body is a u32 total, a u64 start and a u64 end: 20 bytes.
        up.send("slave", 0x9101, ByteBuffer.allocate(20).putInt(12).putLong(1000).putLong(2000).array());
        b = body(id, 0x9101);
        assertEquals(List.of(12L, 1000L, 2000L), List.of(b.getLong("total"), b.getLong("startTime"), b.getLong("endTime")));
        up.send("slave", 0x9007, new byte[] {3});
        assertEquals(3, body(id, 0x9007).getIntValue("reasonCode"));

        int centre = column(id, "center_id");
        // A raw connection gives control over serials: 900, 903 and 904, all under sub-type
        // 0x9502.
        try (Socket s = raw(port2013)) {
            for (int sn : new int[] {900, 903, 904}) {
                send(s, sn, 0x9500, centre, vehicle(2, 0x9502, new byte[0]));
                // Each frame is awaited at the backend, so the log lines exist before the
                // assertions.
                body(id, 0x9500, "\"msgSN\":" + sn);
            }
        }
        // 900 to 903 is a gap of 2 and must be logged with both numbers; 904 follows 903, so no
        // line for 0x9502 may mention it.
        assertTrue(out.getAll().lines().anyMatch(l -> l.contains("(0x9502)") && l.contains("900") && l.contains("903")));
        assertTrue(out.getAll().lines().noneMatch(l -> l.contains("(0x9502)") && l.contains("904")));
    }

    @Test
    void downward2019VehicleColourAndWarningBody() throws Exception {
        String id = "slv19" + RUN;
        // With protocol type 1011, colour 2 and an exchange-style 0x9400 body must decode exactly
        // as sent.
        UpperPlatform up = ready(id, 1011);
        up.send("slave", 0x9200, vehicle(2, 0x9202, new byte[] {8}));
        JSONObject b = body(id, 0x9200);
        assertEquals(2, b.getIntValue("vehicleColor"));
        assertArrayEquals(new byte[] {8}, b.getBytes("data"));
        up.send("slave", 0x9400, exchange(0x9401, new byte[] {6, 7}));
        b = body(id, 0x9400);
        assertEquals(0x9401, b.getIntValue("dataType"));
        assertArrayEquals(new byte[] {6, 7}, b.getBytes("data"));
    }

    @Test
    void manageRequest2019IsAnsweredOnTheMainLinkWithItsTimes() throws Exception {
        String id = "slvmng" + RUN;
        UpperPlatform up = ready(id, 100);
        // A 22-byte request: type, DATA length 16, start time and end time.
        up.send("slave", 0x9102, ByteBuffer.allocate(22).putShort((short) 0x9102).putInt(16)
                .putLong(1700000000L).putLong(1700003600L).array());
        ByteBuffer b = ByteBuffer.wrap(awaitFrame(up, "main", 0x1102).body);
        // Offsets 17 and 25 follow from the 0x1102 layout: 2 + 4 + 11 bytes before START_TIME,
        // then 8 more to END_TIME.
        assertEquals(1700000000L, b.getLong(17));
        assertEquals(1700003600L, b.getLong(25));
    }

    @Test
    void frameOfNoPlatformClosesTheConnection() throws Exception {
        try (Socket s = raw(port2013)) {
            // Centre 99 belongs to no platform, so the server closes the connection and read
            // returns -1.
            send(s, 1, 0x9005, 99, new byte[0]);
            assertEquals(-1, s.getInputStream().read());
        }
    }

    private UpperPlatform ready(String id, int protocolType) throws Exception {
        UpperPlatform up = platform(id, protocolType, "pass1234", true);
        // Waits for a successful 0x9002 on the slave link and for branch_status 1.
        assertEquals(0, awaitFrame(up, "slave", 0x9002).body[0]);
        assertNotNull(awaitTrue(() -> Integer.valueOf(1).equals(column(id, "branch_status")), 20000));
        return up;
    }

    private static String find(String id, int msgId) {
        return BACKEND_LOG.stream().filter(m -> m.contains("\"t809PlatId\":\"" + id + "\"")
                && m.contains("\"msgID\":" + msgId)).findFirst().orElse(null);
    }

    private static JSONObject body(String id, int msgId, String... more) throws InterruptedException {
        // Appends the platform filter and the message id filter after any extra terms.
        String[] t = Arrays.copyOf(more, more.length + 2);
        t[more.length] = "\"t809PlatId\":\"" + id + "\"";
        t[more.length + 1] = "\"msgID\":" + msgId;
        JSONObject m = JSON.parseObject(awaitBackend(t));
        // The text match could hit a msgID anywhere in the record; checking desc.msgID confirms
        // the record's own id.
        assertEquals(msgId, m.getJSONObject("desc").getIntValue("msgID"));
        return m.getJSONObject("data").getJSONObject("msgBody");
    }

    private static byte[] vehicle(int colour, int dataType, byte[] data) {
        // 28 = 21 plate bytes + 1 colour + 2 type + 4 length.
        return ByteBuffer.allocate(28 + data.length).put(Arrays.copyOf(PLATE, 21)).put((byte) colour)
                .put(exchange(dataType, data)).array();
    }

    private static byte[] exchange(int dataType, byte[] data) {
        return ByteBuffer.allocate(6 + data.length).putShort((short) dataType).putInt(data.length).put(data).array();
    }

    private static byte[] u32(long v) {
        return ByteBuffer.allocate(4).putInt((int) v).array();
    }

    private static Socket raw(int port) throws IOException {
        Socket s = new Socket("127.0.0.1", port);
        // The 20 s read timeout makes a missing reply fail the test instead of hanging it.
        s.setSoTimeout(20000);
        return s;
    }

    /** Sends a 2011-head frame. */
    private static void send(Socket s, long sn, int msgId, long centre, byte[] body) throws IOException {
        // Capacity is the 22-byte head, the body and a 2-byte CRC.
        ByteBuffer d = ByteBuffer.allocate(24 + body.length);
        // MSG_LENGTH adds the two flag bytes, so an empty body gives 26. Serial, id and centre
        // follow, then the four bytes {1, 2, 15, 0} and a zero int complete the 22-byte head.
        d.putInt(d.capacity() + 2).putInt((int) sn).putShort((short) msgId).putInt((int) centre)
                .put(new byte[] {1, 2, 15, 0}).putInt(0).put(body);
        // The CRC covers everything written so far, that is the head and the body.
        d.putShort((short) UpperPlatform.crc(d.array(), d.position()));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x5B);
        for (byte x : d.array()) {
            int v = x & 0xFF;
            // Escaping: 0x5B becomes 5A 01, 0x5A becomes 5A 02, 0x5D becomes 5E 01 and 0x5E
            // becomes 5E 02, so flag bytes never appear inside a frame.
            if (v == 0x5B || v == 0x5A || v == 0x5D || v == 0x5E) {
                f.write(v < 0x5D ? 0x5A : 0x5E);
                f.write(v == 0x5B || v == 0x5D ? 1 : 2);
            } else {
                f.write(v);
            }
        }
        f.write(0x5D);
        s.getOutputStream().write(f.toByteArray());
    }

    /** Body of the next 2011-head frame with this id. */
    private static byte[] reply(Socket s, int msgId) throws IOException {
        InputStream in = s.getInputStream();
        while (true) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            // Skips bytes up to the start flag; end of stream means the server closed the
            // connection.
            for (int b; (b = in.read()) != 0x5B; ) {
                if (b < 0) {
                    fail("closed");
                }
            }
            for (int b; (b = in.read()) != 0x5D; ) {
                if (b < 0) {
                    fail("closed");
                }
                // Reverses the escaping in send: the byte after 0x5A or 0x5E decides which value
                // is restored.
                f.write(b == 0x5A ? (in.read() == 1 ? 0x5B : 0x5A) : b == 0x5E ? (in.read() == 1 ? 0x5D : 0x5E) : b);
            }
            byte[] d = f.toByteArray();
            // The message id sits at bytes 8 and 9, after the length and the serial; frames with
            // other ids are skipped.
            if (((d[8] & 0xFF) << 8 | (d[9] & 0xFF)) == msgId) {
                // Returns the body between the 22-byte head and the 2-byte CRC.
                return Arrays.copyOfRange(d, 22, d.length - 2);
            }
        }
    }
}
