/*
 * Drives upward traffic end to end: records go on a platform's Kafka topic, or straight into
 * PlatformMessageHandle, as the lower platform would send them. Each test then reads the frames
 * the peer received and compares their bytes with fixed layouts. The helpers at the end build the
 * JSON records (msg, pos), the expected position bytes (pos2011, pos2019) and readers for
 * big-endian numbers and GBK strings (u, s). frame() keeps unmatched frames in a per-peer stash,
 * so tests can ask for frames in any order regardless of send order. Some tests run scheduled
 * tasks directly on quart instead of waiting for their schedule.
 */
package com.zw.eureka809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.utils.DateTimeUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.common.PublicVariable;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.handle.kafka.PlatformMessageHandle;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.ReUpGpsInfoManager;
import com.zw.eureka809.queue.T809MessageQueue;
import com.zw.eureka809.task.QuartScheduledService;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import stubs.UpperPlatform;
import stubs.UpperPlatform.Frame;

import static org.junit.jupiter.api.Assertions.*;

class UpwardMessageTest extends T809TestBase {

    /**
     * PID equals the platform_id value that insertSql writes for every row.
     */
    static final String PID = "13000000001";
    @Autowired
    QuartScheduledService quart;
    @Autowired
    PlatformMessageHandle handle;
    @Autowired
    ExchangeManager exchange;
    @Autowired
    ReUpGpsInfoManager reUp;
    /**
     * Holds frames read but not yet asked for, per peer. JUnit 5 creates a new instance per test,
     * so each test starts with an empty map.
     */
    private final Map<UpperPlatform, List<Frame>> stashes = new HashMap<>();

    @Test
    void realTimePositionIn2011And2019Layouts() throws Exception {
        String a = "pos" + RUN, b = "pos19" + RUN;
        UpperPlatform upA = platform(a, 0, "pass1234", true), upB = platform(b, 1011, "pass1234", true);
        // Both platforms get the same timestamp, so the expected bytes can be built from t alone.
        String t = now(0);
        toKafka(a, pos(a, "京A10001", 1, t));
        toKafka(b, pos(b, "京A10001", 1, t));
        assertArrayEquals(pos2011(t), data(upA, 0x1200, "京A10001", 1, 0x1202));
        assertArrayEquals(pos2019(t), data(upB, 0x1200, "京A10001", 1, 0x1202));
    }

    @Test
    void defaultTableWritesEachUpwardTypeIn2011Layout() throws Exception {
        String id = "tab11" + RUN, v = "京B10001";
        UpperPlatform up = platform(id, 0, "pass1234", true);
        toKafka(id, msg(id, 0x1200, v, 2, 0x1201, REGISTER));
        toKafka(id, msg(id, 0x1400, v, 2, 0x1402, "{'warnSrc':1,'warnType':2,'warnTime':1700000000,'infoId':9,'infoContent':'超速'}"));
        toKafka(id, msg(id, 0x1300, null, 0, 0x1301, QUERY));
        toKafka(id, msg(id, 0x1500, v, 2, 0x1501, "{'result':1}"));
        toKafka(id, msg(id, 0x1600, v, 2, 0x1601, "{'carInfo':'VIN:X1'}"));
        toKafka(id, msg(id, 0x1800, v, 2, 0x1801, "{'result':0,'serverIp':'10.0.0.9','serverPort':7000}"));
        toKafka(id, msg(id, 0x1C00, v, 2, 0x1C01, "{'template':'AQIDBA=='}"));
        // Frames are requested in a different order from the sends; those read early wait in the
        // stash.
        byte[] d = data(up, 0x1200, v, 2, 0x1201);
        // Register data is 61 bytes in the 2011 layout: platform id at 0, terminal id in 7 bytes
        // at 42 and SIM in 12 bytes at 49, where the 11-digit "13800000000" arrives left-padded as
        // "013800000000".
        assertEquals(61, d.length);
        assertEquals(PID, s(d, 0, 11));
        assertEquals("T0001", s(d, 42, 7));
        assertEquals("013800000000", s(d, 49, 12));
        d = data(up, 0x1400, v, 2, 0x1402);
        assertEquals(1, d[0]);
        // warnTime is 8 bytes at offset 3, after warnSrc in byte 0 and warnType in bytes 1 and 2.
        assertEquals(1700000000L, u(d, 3, 8));
        assertEquals(9, u(d, 11, 4));
        // The content length is the 4-byte value at 15, and the content follows from 19.
        assertEquals("超速", s(d, 19, (int) u(d, 15, 4)));
        // The 0x1300 body has no vehicle head, so its data type sits at offset 0 and plain() is
        // used.
        d = plain(up, 0x1300, 0x1301);
        assertEquals("OBJ1", s(d, 1, 12));
        assertEquals(5, u(d, 13, 4));
        assertEquals("在岗", s(d, 21, (int) u(d, 17, 4)));
        assertArrayEquals(new byte[] {1}, data(up, 0x1500, v, 2, 0x1501));
        assertEquals("VIN:X1", new String(data(up, 0x1600, v, 2, 0x1601)));
        d = data(up, 0x1800, v, 2, 0x1801);
        // 7 leading bytes, then the address zero-padded to 32 bytes, then a 2-byte port at 39,
        // giving 41 bytes.
        assertEquals(41, d.length);
        assertEquals("10.0.0.9", s(d, 7, 32));
        assertEquals(7000, u(d, 39, 2));
        // The Base64 template arrives as the raw bytes the assertion lists.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, data(up, 0x1C00, v, 2, 0x1C01));
    }

    @Test
    void edition2019TableTypesAndTheWarningLayoutsOf1091And1011() throws Exception {
        String std = "t19" + RUN, sh = "t1091" + RUN, zw = "t1011" + RUN, v = "京C10001";
        UpperPlatform upStd = platform(std, 100, "pass1234", true), upSh = platform(sh, 1091, "pass1234", true),
                upZw = platform(zw, 1011, "pass1234", true);
        // The same warning JSON goes to three platforms whose protocol types give different
        // layouts.
        String warn = "{'warnType':2,'warnTime':1700000000,'startTime':1700000001,'endTime':1700000002,'vehicleNo':'" + v
                + "','vehicleColor':2,'drvLineId':6,'infoContent':'超速','platformId':'11111111111','infoId':9,"
                + "'driver':'张三','driverNo':'D1','level':2,'lon':116000000,'lat':39000000,'altitude':50,'vec1':60,"
                + "'vec2':58,'status':1,'direction':90}";
        toKafka(std, msg(std, 0x1200, v, 2, 0x1201, REGISTER));
        toKafka(std, msg(std, 0x1300, null, 0, 0x1301, QUERY));
        toKafka(std, msg(std, 0x1500, v, 2, 0x1501, "{'result':1}"));
        toKafka(std, msg(std, 0x1600, v, 2, 0x1601, "{'carInfo':'VIN:X1'}"));
        for (String id : new String[] {std, sh, zw}) {
            toKafka(id, msg(id, 0x1400, v, 2, 0x1402, warn));
        }
        byte[] d = data(upStd, 0x1200, v, 2, 0x1201);
        // The 2019 register data is 110 bytes, with the IMEI in 15 bytes at 52 and the SIM at 97
        // padded to 13 digits with two leading zeros.
        assertEquals(110, d.length);
        assertEquals("123456789012345", s(d, 52, 15));
        assertEquals("0013800000000", s(d, 97, 13));
        d = plain(upStd, 0x1300, 0x1301);
        assertEquals("李四", s(d, 1, 16));
        assertEquals("13900000000", s(d, 17, 20));
        assertEquals("OBJ1", s(d, 37, 20));
        assertEquals("在岗", s(d, 65, (int) u(d, 61, 4)));
        // The first two bytes, 0x95 and 1, are sourceDataType 38145 (0x9501). Next come four bytes
        // holding sourceMsgSn 77, then the result byte 1.
        assertArrayEquals(new byte[] {(byte) 0x95, 1, 0, 0, 0, 77, 1}, data(upStd, 0x1500, v, 2, 0x1501));
        d = data(upStd, 0x1600, v, 2, 0x1601);
        assertEquals(0x9501, u(d, 0, 2));
        // sourceDataType sits in the first 2 bytes, and the car info starts after the 4 bytes that
        // follow it.
        assertEquals("VIN:X1", s(d, 6, d.length - 6));
        d = plain(upStd, 0x1400, 0x1402);
        assertEquals(PID, s(d, 0, 11));
        // This layout puts startTime at 21, the plate in 21 bytes at 37, PID again at 59,
        // drvLineId at 70 and the content length at 74.
        assertEquals(1700000001L, u(d, 21, 8));
        assertEquals(v, s(d, 37, 21));
        assertEquals(PID, s(d, 59, 11));
        assertEquals(6, u(d, 70, 4));
        assertEquals("超速", s(d, 78, (int) u(d, 74, 4)));
        // Types 1091 and 1011 share one layout: the JSON platformId at 0 and PID at 59. The driver
        // name's length is the single byte at 84, with the name following at 85.
        for (UpperPlatform up : new UpperPlatform[] {upSh, upZw}) {
            d = plain(up, 0x1400, 0x1402);
            assertEquals("11111111111", s(d, 0, 11));
            assertEquals(PID, s(d, 59, 11));
            assertEquals(32, u(d, 74, 4));
            assertEquals(0x9E01, u(d, 78, 2));
            assertEquals(9, u(d, 80, 4));
            assertEquals("张三", s(d, 85, d[84]));
            assertEquals(116000000L, u(d, 93, 4));
            assertEquals(90, u(d, 108, 2));
        }
    }

    @Test
    void oilRepairPlatformSendsPositionsEncrypted() throws Exception {
        String id = "oil" + RUN;
        UpperPlatform up = platform(id, 1603, "pass1234", true);
        String t = now(0);
        toKafka(id, pos(id, "京E10001", 2, t));
        // Offset 22 is where the data type sits after the 21-byte plate and 1 colour byte.
        Frame f = frame(up, 0x1200, 0x1202, 22);
        assertEquals(1, f.encryptFlag);
        assertArrayEquals(pos2011(t), vehicle(f.body, "京E10001", 2, 0x1202));
    }

    @Test
    void messagesWaitWhileMainLinkIsDownAndQueueLimitStopsKafka() throws Exception {
        String id = "down" + RUN, v = "京D10001";
        UpperPlatform up = platform(id, 0, "pass1234", true);
        String t1 = now(-10), t2 = now(0);
        // The test waits until the main link is usable before dropping it, so the later "not
        // usable" check cannot pass before login.
        assertNotNull(awaitTrue(() -> manager.isSendMessageToMainChannel(id), 10000));
        up.dropMain();
        assertNotNull(awaitTrue(() -> !manager.isSendMessageToMainChannel(id), 10000));
        // Calling the handler directly processes each record on this thread, so the counts below
        // are final when checked.
        handle.handle(JSON.parseObject(pos(id, v, 2, t1), Message.class));
        handle.handle(JSON.parseObject(pos(id, v, 2, t2), Message.class));
        handle.handle(JSON.parseObject(msg(id, 0x1600, v, 2, 0x1601, "{'carInfo':'VIN:D1'}"), Message.class));
        // Only one entry is counted in the queue, while exchange keeps the vehicle's latest
        // position under "plate_color", here t2 in place of t1.
        assertEquals(1, T809MessageQueue.getQueueNewCount(id));
        assertEquals(t2, exchange.getInfoMap().get(v + "_2").getGps().getLocationTime());
        // Runs the reconnect task now instead of waiting for its schedule; the held position and
        // the queued message then both go up.
        quart.reconnectionMainLink();
        assertArrayEquals(pos2011(t2), data(up, 0x1200, v, 2, 0x1202));
        assertEquals("VIN:D1", new String(data(up, 0x1600, v, 2, 0x1601)));
        // Once sent, the held position is removed from exchange.
        assertNull(exchange.getInfoMap().get(v + "_2"));

        String full = "full" + RUN;
        T809Message m = JSON.parseObject(msg(full, 0x1600, v, 2, 0x1601, "{}")).getJSONObject("data").toJavaObject(T809Message.class);
        m.getMsgHead().setPlatId(full);
        // After the loop, the queue holds QUEUE_MAX_SIZE - 1 messages, one short of the limit, so
        // reading Kafka is still allowed. The single send below reaches the limit.
        for (int i = 1; i < T809MessageQueue.QUEUE_MAX_SIZE; i++) {
            T809MessageQueue.sendMsg(m);
        }
        assertTrue(T809MessageQueue.isAllowGetKafka(full));
        assertFalse(T809MessageQueue.checkQueueOverSize(full, 0, 0));
        T809MessageQueue.sendMsg(m);
        assertFalse(T809MessageQueue.isAllowGetKafka(full));
        assertTrue(T809MessageQueue.checkQueueOverSize(full, 0, 5));
        // With the queue full, opening the Kafka thread for this id leaves it unregistered in
        // PublicVariable.
        manager.openT809KafkaThread(full, 1, false);
        assertFalse(PublicVariable.isExistByPlatformId(full));
        // The queue is cleared so this id's full queue does not carry into other tests.
        T809MessageQueue.invalidateMessageByPlatformId(full);
    }

    @Test
    void positionsOlderThanTheLinkGoUpAs1203BatchesOfAtMostFive() throws Exception {
        String id = "reup" + RUN, v = "京F10001";
        UpperPlatform up = platform(id, 0, "pass1234", true);
        String[] times = new String[6];
        for (int i = 0; i < 6; i++) {
            // Six positions one second apart, an hour old, all older than the link's login time.
            times[i] = now(-3600 + i);
            toKafka(id, pos(id, v, 2, times[i]));
        }
        assertNotNull(awaitTrue(() -> {
            // The check passes once a last time is set and either the re-upload info is already
            // gone or it counts all six positions.
            synchronized (reUp) {
                return reUp.getLastTimeByPlateId(id) > 0 && (reUp.getReInfo(id) == null
                        || reUp.getReInfo(id).values().stream().mapToInt(r -> r.getGpsInfoList().getGnssCnt()).sum() == 6);
            }
        }, 20000));
        // Runs the history worker directly instead of waiting for its schedule.
        quart.historyLocationToQueueWorker();
        byte[] first = data(up, 0x1200, v, 2, 0x1203), second = data(up, 0x1200, v, 2, 0x1203);
        assertEquals(5, first[0]);
        // One count byte plus five 36-byte positions gives 181 bytes.
        assertEquals(1 + 5 * 36, first.length);
        for (int i = 0; i < 5; i++) {
            assertArrayEquals(pos2011(times[i]), Arrays.copyOfRange(first, 1 + 36 * i, 37 + 36 * i));
        }
        // The sixth position goes alone in a second batch of one.
        assertEquals(1, second[0]);
        assertArrayEquals(pos2011(times[5]), Arrays.copyOfRange(second, 1, 37));
        assertNull(reUp.getReInfo(id));
    }

    @Test
    void colourFileBesideTheServiceReplacesThePackagedMapping() throws Exception {
        String id = "col" + RUN;
        UpperPlatform up = platform(id, 1011, "pass1234", true);
        String t = now(0);
        // The relative path resolves against the working directory the service runs from.
        File file = new File("home/template/vehicle_colors.json");
        // made is true only when this test created the directories, so cleanup removes only what
        // the test created.
        boolean made = !file.getParentFile().exists() && file.getParentFile().mkdirs();
        try {
            // With this file, colour 1 sent for type 1011 goes up as 3, while colour 0 goes up as
            // 0.
            Files.writeString(file.toPath(), "{\"1011\": [\"3_1\"]}");
            quart.reconnectionMainLink();
            toKafka(id, pos(id, "京G10001", 1, t));
            toKafka(id, pos(id, "京G10002", 0, t));
            assertArrayEquals(pos2019(t), data(up, 0x1200, "京G10001", 3, 0x1202));
            assertArrayEquals(pos2019(t), data(up, 0x1200, "京G10002", 0, 0x1202));
        } finally {
            // Resetting the file and re-reading it restores the mapping before the file is
            // deleted. Afterwards, colour 1 maps back to 1.
            Files.writeString(file.toPath(), "{\"1011\": []}");
            VehicleColorUtil.initColor();
            file.delete();
            if (made) {
                // File.delete fails on a directory that is not empty, so existing contents are
                // left alone.
                file.getParentFile().delete();
                file.getParentFile().getParentFile().delete();
            }
        }
        assertEquals(1, VehicleColorUtil.platColorToT809Color(1011, 1));
    }

    @Test
    void scheduledCountReportKafkaWatchdogAndSilenceMail() throws Exception {
        String p4 = "cnt4" + RUN, p19 = "cnt19" + RUN, v = "京H10001";
        UpperPlatform up4 = platform(p4, 4, "pass1234", true), up19 = platform(p19, 1012, "pass1234", true);
        toKafka(p4, pos(p4, v, 2, now(0)));
        toKafka(p19, pos(p19, v, 2, now(0)));
        data(up4, 0x1200, v, 2, 0x1202);
        data(up19, 0x1200, v, 2, 0x1202);
        // This is in seconds. count() skips any report whose time at offset 12 is before it, such
        // as one from the scheduled run.
        long start = System.currentTimeMillis() / 1000;
        quart.sendLocountCount();
        for (Frame f : new Frame[] {count(up4, 0x1101, start), count(up19, 0x9101, start)}) {
            assertEquals(20, f.body.length);
            // The 20-byte body is a 4-byte count followed by two 8-byte times at 4 and 12; the
            // count is 1 for the single position sent.
            assertEquals(1, u(f.body, 0, 4));
            assertTrue(u(f.body, 12, 8) >= start && u(f.body, 4, 8) <= u(f.body, 12, 8));
        }
        // a count begun on an earlier day starts again with today's first position
        SystemCache.LONCATION_COUNT_MAP.get(p4).put("beginTime", start - 86400);
        toKafka(p4, pos(p4, v, 2, now(0)));
        data(up4, 0x1200, v, 2, 0x1202);
        long next = System.currentTimeMillis() / 1000 + 1; // a report of a later second follows that position
        // Sleeping to the next second boundary makes the report's time at least next.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        quart.sendLocountCount();
        Frame f = count(up4, 0x1101, next);
        assertEquals(1, u(f.body, 0, 4));
        // The count is 1 again, not 2, and its begin time is not the day-old one.
        assertTrue(u(f.body, 4, 8) >= start);

        // Closing the send status stops reading; the test waits until the last read is more than 5
        // seconds old.
        PublicVariable.closeT809SendStatus(p4);
        assertNotNull(awaitTrue(() -> System.currentTimeMillis() / 1000 - PublicVariable.GET_KAFKA_LAST_TIME_CACHE.get(p4) > 5, 20000));
        // With the last read 400 seconds back, printPlatformInfo mails about p4. p19 keeps reading
        // and gets no mail.
        PublicVariable.GET_KAFKA_LAST_TIME_CACHE.put(p4, System.currentTimeMillis() / 1000 - 400);
        quart.printPlatformInfo();
        assertNotNull(awaitTrue(() -> mailAbout(p4), 10000));
        assertFalse(mailAbout(p19));

        String t = now(0);
        toKafka(p4, pos(p4, "京H10002", 2, t));
        // The watchdog task restarts reading, and the record sent while reading was stopped then
        // goes up.
        quart.overtimeKafkaWorker();
        assertArrayEquals(pos2011(t), data(up4, 0x1200, "京H10002", 2, 0x1202));
    }

    @Test
    void unknownPlatformEmptyAndNullRecordsAreDropped() throws Exception {
        String id = "drop" + RUN, nobody = "nobody" + RUN;
        UpperPlatform up = platform(id, 0, "pass1234", true);
        String t = now(0);
        // A record naming another platform, an empty record and a "null" record all go on this
        // topic before a valid one.
        toKafka(id, pos(nobody, "京J10001", 2, t));
        toKafka(id, "");
        toKafka(id, "null");
        toKafka(id, pos(id, "京J10002", 2, t));
        // A data type of -1 takes the next main 0x1200 frame of any type, so a frame from any of
        // the dropped records would fail the vehicle check.
        Frame f = frame(up, 0x1200, -1, 0);
        assertArrayEquals(pos2011(t), vehicle(f.body, "京J10002", 2, 0x1202));
        assertEquals(0, T809MessageQueue.getQueueNewCount(nobody));
        assertNull(exchange.getInfoMap().get("京J10001_2"));
        assertNull(manager.getT809PlatformParamByPlateId(nobody));
    }

    static final String REGISTER = "{'producerId':'P01','terminalModelType':'M01','imei':'123456789012345',"
            + "'terminalId':'T0001','terminalSimcode':'13800000000'}";
    static final String QUERY = "{'objectType':1,'objectId':'OBJ1','infoId':5,'infoContent':'在岗',"
            + "'responder':'李四','responderTel':'13900000000'}";

    static String msg(String plat, int msgId, String vno, int color, int dataType, String data) {
        // A null plate leaves out both vehicle fields, as the 0x1300 query needs.
        String v = vno == null ? "" : "'vehicleNo':'" + vno + "','vehicleColor':" + color + ",";
        // Single quotes are swapped for double quotes at the end, so every quote inside data
        // becomes one too.
        return ("{'desc':{'t809PlatId':'" + plat + "'},'data':{'msgHead':{'msgID':" + msgId + "},'msgBody':{" + v
                + "'dataType':" + dataType + ",'sourceDataType':38145,'sourceMsgSn':77,'data':" + data + "}}}").replace('\'', '"');
    }

    static String pos(String plat, String vno, int color, String time) {
        return msg(plat, 0x1200, vno, color, 0x1202, "{'gps':{'locationTime':'" + time + "','longitude':116.397128,"
                + "'latitude':39.916527,'speed':60.5,'recordSpeed':58,'mileage':1234,'direction':90,'altitude':45,"
                + "'status':3,'alarm':4}}");
    }

    static String now(int seconds) {
        return DateTimeUtil.getTimsStampToyymmddhhmmss(System.currentTimeMillis() + seconds * 1000L);
    }

    static byte[] pos2011(String t) {
        // The time t is read as yyMMddhhmmss: day, month and 2-byte year (2000 plus yy), then
        // hour, minute and second. The speed 60.5 is expected as 61, and the whole layout sums to
        // 36 bytes.
        ByteBuffer b = ByteBuffer.allocate(36).put((byte) 0).put((byte) i(t, 4)).put((byte) i(t, 2)).putShort((short) (2000 + i(t, 0)));
        return b.put((byte) i(t, 6)).put((byte) i(t, 8)).put((byte) i(t, 10)).putInt(116397128).putInt(39916527)
                .putShort((short) 61).putShort((short) 58).putInt(1234).putShort((short) 90).putShort((short) 45).putInt(3).putInt(4).array();
    }

    static byte[] pos2019(String t) {
        // Bytes that are not put stay zero, so the expected array is always 78 bytes long. Speed
        // 60.5 appears here as 605.
        return ByteBuffer.allocate(78).put((byte) 0).putInt(28).putInt(4).putInt(3).putInt(39916527).putInt(116397128)
                .putShort((short) 45).putShort((short) 605).putShort((short) 90).put(UpperPlatform.unhex(t)).put(PID.getBytes()).array();
    }

    static int i(String t, int at) {
        return Integer.parseInt(t.substring(at, at + 2));
    }

    /**
     * Reads n bytes as a big-endian unsigned number. For example, the bytes 0x1B and 0x58 with n =
     * 2 give 0x1B58 = 7000.
     */
    static long u(byte[] d, int at, int n) {
        long v = 0;
        for (int k = 0; k < n; k++) {
            v = v << 8 | (d[at + k] & 0xFF);
        }
        return v;
    }

    /**
     * Stops at the first zero byte within n, so "OBJ1" zero-padded to 12 bytes reads back as
     * "OBJ1".
     */
    static String s(byte[] d, int at, int n) {
        int e = at;
        while (e < at + n && d[e] != 0) {
            e++;
        }
        return new String(d, at, e - at, Charset.forName("GBK"));
    }

    static boolean mailAbout(String id) {
        return Arrays.stream(MAIL.getReceivedMessages()).anyMatch(m -> {
            try {
                // The trailing "|" keeps an id from matching a longer id that starts with it.
                return m.getSubject().contains("name-" + id + "|");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The next main-link frame with this id and (when not -1) the data type at the given offset; others are kept. */
    Frame frame(UpperPlatform up, int msgId, int dataType, int at) throws InterruptedException {
        // The stash is scanned first, then the queue is polled. Each polled frame is stashed and
        // removed only on a match, so frames skipped now stay for later calls. All polls share one
        // 20-second deadline.
        List<Frame> stash = stashes.computeIfAbsent(up, x -> new ArrayList<>());
        long end = System.currentTimeMillis() + 20000;
        for (int k = 0; ; k++) {
            // Math.max keeps the timeout at least 1 ms, so after the deadline the poll returns
            // null and the assertion fails.
            Frame f = k < stash.size() ? stash.get(k) : up.frames.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull(f, String.format("no 0x%04X/0x%04X", msgId, dataType));
            if (k == stash.size()) {
                stash.add(f);
            }
            // The data type is read as 2 bytes at offset at, and only when the body is long enough
            // to hold it.
            if (f.link.equals("main") && f.msgId == msgId && (dataType < 0 || f.body.length >= at + 2 && u(f.body, at, 2) == dataType)) {
                stash.remove(k);
                return f;
            }
        }
    }

    /** The count report sent at or after start (the 10-minute cron may send one before). */
    Frame count(UpperPlatform up, int msgId, long start) throws InterruptedException {
        Frame f;
        do {
            f = frame(up, msgId, -1, 0);
        } while (u(f.body, 12, 8) < start);
        return f;
    }

    /** DATA of a frame with the vehicle head, after checking the head. */
    byte[] data(UpperPlatform up, int msgId, String vno, int color, int dataType) throws InterruptedException {
        return vehicle(frame(up, msgId, dataType, 22).body, vno, color, dataType);
    }

    static byte[] vehicle(byte[] body, String vno, int color, int dataType) {
        assertEquals(vno, s(body, 0, 21));
        assertEquals(color, body[21]);
        assertEquals(dataType, u(body, 22, 2));
        // The head is 21 plate bytes, 1 colour byte, a 2-byte data type and a 4-byte length, 28
        // bytes in all; the length must equal what follows.
        assertEquals(body.length - 28, u(body, 24, 4));
        return Arrays.copyOfRange(body, 28, body.length);
    }

    /** DATA of a frame without vehicle head. */
    byte[] plain(UpperPlatform up, int msgId, int dataType) throws InterruptedException {
        byte[] body = frame(up, msgId, dataType, 0).body;
        // The head is a 2-byte data type plus a 4-byte length, so the data starts at 6.
        assertEquals(body.length - 6, u(body, 2, 4));
        return Arrays.copyOfRange(body, 6, body.length);
    }
}
