/*
 * Integration tests of the main link against a stub upper platform. They cover login bodies of the
 * 2011 and 2019 editions with status and backend notices, and a refused login that alerts by mail
 * once and is not retried. They also check link tests on idle, reconnection, close notices and
 * logout, instruction logging to Kafka, and per-type message serials that survive an in-memory
 * cache clear and are reported in 0x1103 after a 2019 login. Helpers poll the cached status and
 * decode big-endian fields from frame bodies.
 */
package com.zw.eureka809;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.redis.RedisHelper;
import com.zw.common.redis.RedisKeyVariable;
import com.zw.eureka809.cache.MainLinkHandler;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.task.QuartScheduledService;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import stubs.UpperPlatform;

import static org.junit.jupiter.api.Assertions.*;

class MainLinkTest extends T809TestBase {

    @Autowired
    QuartScheduledService quart;
    @Autowired
    MainLinkHandler mainLinkHandler;
    @Autowired
    RedisHelper redis;
    @Value("${mail.recipients}")
    String recipient;
    @Value("${kafka.producers.instruct}")
    String instructTopic;

    @Test
    void loginOfBothEditionsSetsStatusNotifiesAndStartsKafka() throws Exception {
        // Type 0 runs the 2011 edition and type 100 the 2019 edition, both through the same
        // checks.
        for (int type : new int[] {0, 100}) {
            boolean is2019 = type == 100;
            String id = "login" + type + RUN;
            UpperPlatform up = platform(id, type, "pass1234", true);
            UpperPlatform.Frame login = awaitFrame(up, "main", 0x1001);
            byte[] b = login.body;
            // Offset of the IP field: user id 4 + password 8, plus the 4-byte centre id in 2019,
            // giving 12 or 16.
            int ip = is2019 ? 16 : 12;
            // A 32-byte IP and a 2-byte port follow, so the body is 46 bytes for 2011 and 50 for
            // 2019.
            assertEquals(ip + 34, b.length);
            assertEquals(30001, u(b, 0, 4));
            assertEquals("pass1234", new String(b, 4, 8));
            assertEquals(center(id), login.centerId);
            if (is2019) {
                assertEquals(center(id), u(b, 12, 4));
            }
            assertEquals("127.0.0.1", new String(b, ip, 32).trim());
            assertEquals(is2019 ? port2019 : port2013, u(b, ip + 32, 2));
            awaitStatus(id, 1);
            assertEquals(1, column(id, "main_status"));
            // Waits for the backend notice that carries this platform with linkType 1 and
            // linkStatus 1.
            awaitBackend("49161", "\"platformId\":\"" + id + "\"", "\"linkType\":1", "\"linkStatus\":1");

            // 4864 is 0x1300 and 4866 is 0x1302, so this feeds a platform exchange answer into the
            // platform's Kafka input.
            toKafka(id, "{\"desc\":{\"t809PlatId\":\"" + id + "\"},\"data\":{\"msgHead\":{\"msgID\":4864},"
                    + "\"msgBody\":{\"dataType\":4866,\"data\":{\"infoId\":7}}}}");
            Set<Integer> before = new HashSet<>();
            UpperPlatform.Frame f;
            // Collects the ids of every frame that arrives before the exchange; 30 s of silence
            // ends the loop with f null.
            while ((f = up.frames.poll(30, TimeUnit.SECONDS)) != null && f.msgId != 0x1300) {
                before.add(f.msgId);
            }
            assertNotNull(f, "the Kafka message did not go up");
            assertEquals(0x1302, u(f.body, 0, 2));
            // Only the 2019 login is followed by a 0x1103 serial notice before the queued
            // exchange.
            assertEquals(is2019, before.contains(0x1103));
        }
    }

    @Test
    void refusedLoginStaysDownAndMailsOnceWhileOtherFailuresReconnect() throws Exception {
        String id = "refused" + RUN;
        UpperPlatform up = platform(id, 0, "other123", false);
        awaitFrame(up, "main", 0x1001);
        // Status 5 is what this refused login leaves behind.
        awaitStatus(id, 5);
        String text = "[" + center(id) + "]";
        // The alert mail names the centre id in brackets.
        assertNotNull(awaitTrue(() -> mails(text) > 0, 20000));
        // A reconnect pass must skip the refused platform: no login within 5 s, status still 5,
        // and no second mail.
        quart.reconnectionMainLink();
        assertNull(nextFrame(up, "main", 0x1001, 5000));
        assertEquals(5, column(id, "main_status"));
        assertEquals(1, mails(text));

        // Setting another failure status (7) makes the platform eligible again, so the next pass
        // logs in and is refused once more.
        mainLinkHandler.mainFailStatus(id, 7);
        assertTrue(manager.isAllowMainLink(id));
        quart.reconnectionMainLink();
        awaitFrame(up, "main", 0x1001);
        awaitStatus(id, 5);
    }

    @Test
    void idleLinkSendsLinkTestAndDroppedLinkLogsInAgain() throws Exception {
        String id = "alive" + RUN;
        UpperPlatform up = platform(id, 0, "pass1234", true);
        awaitStatus(id, 1);
        Channel first = mainChannel(id);
        // Firing the idle event by hand triggers the idle handling, which must produce a link test
        // frame (0x1005).
        first.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        awaitFrame(up, "main", 0x1005);
        // After a drop and a reconnect, the manager must hold a new, active channel object.
        drop(up, id);
        reconnect(up, id);
        assertNotSame(first, mainChannel(id));
        assertTrue(mainChannel(id).isActive());
    }

    @Test
    void closeNoticesMarkStatus9AndLogoutReplyClosesTheLink() throws Exception {
        String id = "notice" + RUN;
        UpperPlatform up = platform(id, 0, "pass1234", true);
        awaitStatus(id, 1);
        // Both upper-platform notices, 0x9008 and 0x9007, each with a one-byte body, must set
        // status 9 and reach the backend. The link logs in again before the next notice.
        for (int msgId : new int[] {0x9008, 0x9007}) {
            // Old frames are cleared so that the later reconnect waits for a fresh 0x1001.
            up.frames.clear();
            up.send("main", msgId, new byte[] {1});
            awaitStatus(id, 9);
            awaitBackend("\"msgID\":" + msgId, "\"t809PlatId\":\"" + id + "\"");
            reconnect(up, id);
        }
        Channel ch = mainChannel(id);
        // A 0x1004 from the upper platform must close the main channel.
        up.send("main", 0x1004, new byte[0]);
        assertNotNull(awaitTrue(() -> !ch.isActive(), 20000));
    }

    @Test
    void framesSentAndReceivedReachTheInstructionTopic() throws Exception {
        String id = "instr" + RUN;
        UpperPlatform up = platform(id, 0, "pass1234", true);
        Map<Integer, JSONObject> got = new HashMap<>();
        // A fresh consumer group per platform, reading from the earliest offset, sees frames
        // logged since the platform started.
        Map<String, Object> props = Map.of("bootstrap.servers", broker.getBrokersAsString(), "group.id", id,
                "auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> c = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            c.subscribe(List.of(instructTopic));
            long end = System.currentTimeMillis() + 30000;
            while (got.size() < 2 && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : c.poll(Duration.ofMillis(500))) {
                    JSONObject j = JSON.parseObject(r.value());
                    // Keeps only this platform's ids below 0x1003, that is 0x1001 and 0x1002, and
                    // the first record of each.
                    if (id.equals(j.getString("platformId")) && j.getIntValue("msgId") < 0x1003) {
                        got.putIfAbsent(j.getIntValue("msgId"), j);
                    }
                }
            }
        }
        JSONObject sent = got.get(0x1001);
        JSONObject received = got.get(0x1002);
        assertNotNull(sent, "no 0x1001 logged");
        assertNotNull(received, "no 0x1002 logged");
        // isUp is 1 for the login that was sent and 0 for the answer that was received.
        assertEquals(1, sent.getIntValue("isUp"));
        assertEquals(0, received.getIntValue("isUp"));
        String hex = sent.getString("instruct");
        // The hex string must start with the flag, a length of 0x48 = 72 (1 + 22 head + 46 body +
        // 2 CRC + 1), serial 0 and id 0x1001. The user id 0x7531 = 30001 and the password bytes
        // follow, and the string ends with the 0x5D flag.
        assertTrue(hex.matches("5B0000004800000000" + "1001.*00007531" + "7061737331323334.*5D"), hex);
        hex = received.getString("instruct");
        // Login answer: result 00, then the stub's verify code as 8 hex digits, then 4 hex digits
        // of CRC and the end flag.
        assertTrue(hex.matches("5B.{16}1002.*" + String.format("00%08X", up.verifyCode()) + ".{4}5D"), hex);
    }

    @Test
    void msgSnGrowsPerTypeSurvivesRestartAndIsReportedOn2019Login() throws Exception {
        String id = "sn" + RUN;
        UpperPlatform up = platform(id, 100, "pass1234", true);
        // Login and serial notice both start at 0, because serials are counted per message type.
        assertEquals(0, awaitFrame(up, "main", 0x1001).sn);
        assertEquals(0, awaitFrame(up, "main", 0x1103).sn);
        Channel first = mainChannel(id);
        first.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        long sn = awaitFrame(up, "main", 0x1005).sn;
        first.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        // Consecutive link tests take consecutive serials.
        assertEquals(sn + 1, awaitFrame(up, "main", 0x1005).sn);
        // The 0x1005 serial is mirrored in Redis under a per-platform, per-type key; the test
        // waits until that key holds sn + 1.
        String key = String.format(RedisKeyVariable.SUPERIOR_809_PLATFORM_MSGSN, id, 0x1005);
        assertNotNull(awaitTrue(() -> {
            String v = redis.get(key, 5);
            return v != null && JSON.parseObject(v).getLongValue("msgSn") == sn + 1;
        }, 20000));

        // Clearing the in-memory map must not reset the count: the next link test continues at sn
        // + 2.
        SystemCache.T809_DATA_TYPE_MSG_SN_MAP.remove(id);
        first.pipeline().fireUserEventTriggered(IdleStateEvent.ALL_IDLE_STATE_EVENT);
        assertEquals(sn + 2, awaitFrame(up, "main", 0x1005).sn);

        drop(up, id);
        // After reconnecting, the login and the notice each carry serial 1.
        assertEquals(1, reconnect(up, id).sn);
        UpperPlatform.Frame inform = awaitFrame(up, "main", 0x1103);
        assertEquals(1, inform.sn);
        byte[] b = inform.body;
        // Byte 6 is SERIES_TOTAL. DATA_LENGTH counts only the 14-byte entries, so n = 2 gives a
        // length of 28 and a 35-byte body.
        int n = b[6];
        assertEquals(0x1103, u(b, 0, 2));
        assertEquals(14 * n, u(b, 2, 4));
        assertEquals(7 + 14 * n, b.length);
        Map<Long, Long> items = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Maps each entry's data type (at offset 7 + 14i) to its serial (at offset 9 + 14i).
            items.put(u(b, 7 + 14 * i, 2), u(b, 9 + 14 * i, 4));
        }
        assertEquals(1L, items.get(0x1001L));
        // The notice reports the last serial used for each type.
        assertEquals(sn + 2, items.get(0x1005L));
    }

    private long center(String id) {
        return manager.getT809PlatformParamByPlateId(id).getCenterId();
    }

    private Channel mainChannel(String id) {
        return manager.getChannelManager().getMainChannelInfo(id).getChannel();
    }

    /** Polls the cached status often: a status the 30 s task may leave at any time is still seen. */
    private void awaitStatus(String id, int status) throws InterruptedException {
        // The 20 s deadline is checked inside the loop, so a status that never appears fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (status != manager.getT809PlatformParamByPlateId(id).getMainStatus()) {
            assertTrue(System.currentTimeMillis() < end, "main_status never " + status);
            Thread.sleep(2);
        }
    }

    /**
     * Waits until the manager holds a different main channel object, so the stale channel is never
     * taken for the new one.
     */
    private void drop(UpperPlatform up, String id) throws InterruptedException {
        Channel ch = mainChannel(id);
        up.frames.clear();
        up.dropMain();
        assertNotNull(awaitTrue(() -> mainChannel(id) != ch, 20000));
    }

    /**
     * Runs one reconnect pass and waits for both the login frame and status 1.
     */
    private UpperPlatform.Frame reconnect(UpperPlatform up, String id) throws InterruptedException {
        quart.reconnectionMainLink();
        UpperPlatform.Frame f = awaitFrame(up, "main", 0x1001);
        awaitStatus(id, 1);
        return f;
    }

    /**
     * Counts received mails whose content contains the text and whose first recipient is the
     * configured one.
     */
    private long mails(String text) {
        return Arrays.stream(MAIL.getReceivedMessages()).filter(m -> {
            try {
                return m.getContent().toString().contains(text) && recipient.equals(m.getAllRecipients()[0].toString());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).count();
    }

    /**
     * Big-endian unsigned value of n bytes; for example, {0x75, 0x31} gives 30001. The result is a
     * long, so 4-byte fields stay positive.
     */
    private static long u(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (b[at + i] & 0xFF);
        }
        return v;
    }
}
