/*
 * Shared harness for the integration tests. The static block runs once, before Spring builds the
 * context. It starts the backend server with a daemon thread that copies its received messages
 * into BACKEND_LOG, starts GreenMail and reserves two slave ports. It also starts the peer for
 * START_ID and creates a fresh database from schema.sql holding that platform's row. properties()
 * then points the service at all of these. Tests create and connect platforms with platform(),
 * feed them with toKafka(), and wait for results with the polling helpers, each of which gives up
 * after a timeout.
 */
package com.zw.eureka809;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zw.eureka809.manager.T809Manager;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.PlatformBackend;
import stubs.UpperPlatform;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * One service for all tests, joined as it runs: its own database, the machine's Redis, an embedded Kafka broker,
 * GreenMail, the platform backend stand-in and one upper-platform stand-in per platform. Platform ids are unique per
 * run, so tests do not share state.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "kafka.bootstrap-servers")
public abstract class T809TestBase {

    /**
     * Current millis modulo 10,000,000 written in base 36, at most five characters, so ids and the
     * database name stay short. For example, 1234567 becomes "qglj".
     */
    protected static final String RUN = Long.toString(System.currentTimeMillis() % 10_000_000, 36);
    static final String DB = "eureka809_test_" + RUN;
    protected static final PlatformBackend BACKEND = new PlatformBackend();
    /**
     * A copy-on-write list lets awaitBackend stream it while the reader thread keeps appending.
     */
    protected static final List<String> BACKEND_LOG = new CopyOnWriteArrayList<>();
    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    /**
     * Set in the static block and read later by the suppliers in properties().
     */
    protected static int backendPort, port2013, port2019;
    /** The platform that is open before the service starts */
    protected static final UpperPlatform START_PEER = new UpperPlatform(0, 2011, 20001, "start123", 7001, 0, 0, 0);
    protected static final String START_ID = "start" + RUN;

    static {
        try {
            // The returned port is what platform.url points at.
            backendPort = BACKEND.start(0);
            // take() blocks until the backend has a message. Copying every message into
            // BACKEND_LOG lets awaitBackend search all of them later without consuming any, and an
            // interrupt ends the loop.
            Thread reader = new Thread(() -> {
                while (true) {
                    try {
                        BACKEND_LOG.add(BACKEND.received.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            // A daemon thread does not keep the JVM alive after the tests finish.
            reader.setDaemon(true);
            reader.start();
            MAIL.start();
            // freePort closes its socket before returning, so the port is only reserved by number
            // until the service binds it.
            port2013 = freePort();
            port2019 = freePort();
            START_PEER.start();
            // The URL names no database, so CREATE DATABASE can run first. It needs a MariaDB
            // server on local port 3306 that accepts root with no password.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root");
                 Statement s = c.createStatement()) {
                s.execute("CREATE DATABASE " + DB);
                s.execute("USE " + DB);
                // The whole schema file is passed to a single execute call.
                s.execute(new String(T809TestBase.class.getResourceAsStream("/schema.sql").readAllBytes()));
                // A server_status of 1 makes this platform open from the start, whereas rows from
                // platform() are inserted with 0 and then opened over REST.
                s.execute(insertSql(START_ID, 7001, START_PEER.port(), 0, 20001, "start123", 1));
            }
        } catch (Exception e) {
            // An unchecked exception makes class initialisation fail, so no test runs on a
            // half-built setup.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("spring.datasource.url", () -> "jdbc:mariadb://127.0.0.1:3306/" + DB);
        registry.add("platform.url", () -> "http://127.0.0.1:" + backendPort);
        registry.add("spring.mail.port", () -> MAIL.getSmtp().getPort());
        registry.add("slave.port2013", () -> port2013);
        registry.add("slave.port2019", () -> port2019);
    }

    @Autowired
    protected T809Manager manager;
    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected EmbeddedKafkaBroker broker;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The user is formatted with %d into a quoted column. m1, ia1 and ic1 are fixed to the same
     * three values platform() gives its UpperPlatform.
     */
    static String insertSql(String id, int centerId, int port, int protocolType, long user, String password, int serverStatus) {
        return String.format("INSERT INTO t809_platform (id, platform_name, center_id, ip, port, protocol_type, user_name,"
                + " password, platform_id, m1, ia1, ic1, server_status) VALUES ('%s', 'name-%s', %d, '127.0.0.1', %d, %d,"
                + " '%d', '%s', '13000000001', 30000000, 20000000, 20000000, %d)",
                id, id, centerId, port, protocolType, user, password, serverStatus);
    }

    /**
     * Adds a platform row pointed at a new upper-platform stand-in, then opens it and starts its main link through the
     * REST controller, as an operator does; with {@code login} it waits until the service has taken the stand-in's
     * login answer, so a position stamped after it returns is never older than the link.
     */
    protected UpperPlatform platform(String id, int protocolType, String peerPassword, boolean login) throws Exception {
        // The remainder lies between -99999 and 99999, so abs plus 10000 gives a center id from
        // 10000 to 109999.
        int centerId = Math.abs(id.hashCode() % 100000) + 10000;
        // The peer runs the 2019 edition only when is2019 accepts the protocol type; otherwise it
        // runs 2011.
        UpperPlatform up = new UpperPlatform(0, T809TestBase.is2019(protocolType) ? 2019 : 2011, 30001, peerPassword,
                centerId, 30000000, 20000000, 20000000);
        up.start();
        // The topic is created before the platform is opened, so it exists when the service starts
        // reading it.
        broker.addTopics(topic(id));
        jdbc.execute(insertSql(id, centerId, up.port(), protocolType, 30001, "pass1234", 0));
        post(id, "open");
        post(id, "start-main");
        // Login counts only when the peer saw the login and the service also stored a success time
        // above 0. awaitTrue returns null on timeout, so either failure reaches fail().
        if (login && (!up.awaitLogin(15000) || awaitTrue(() ->
                manager.getChannelManager().getMainChannelInfo(id).getSuccessTime() > 0, 15000) == null)) {
            fail("no login for " + id);
        }
        return up;
    }

    static boolean is2019(int protocolType) {
        return com.zw.common.utils.T809ConstantUtil.get2019ProtocolType(protocolType);
    }

    protected void post(String id, String action) {
        // The response is ignored, and TestRestTemplate returns error statuses without throwing,
        // so callers check the action's effects instead.
        rest.postForEntity("/t809/" + id + "/" + action, null, Void.class);
    }

    protected static String topic(String id) {
        return "t809_platform_message-" + id;
    }

    /** Puts a record on the platform's topic, as the lower platform does. */
    protected void toKafka(String id, String value) {
        // A producer is opened and closed per record. get() waits for the broker's
        // acknowledgement, so the record is on the topic before this returns.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(java.util.Map.of(
                "bootstrap.servers", broker.getBrokersAsString()), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>(topic(id), value)).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next frame with this id on this link; other frames are passed over. */
    protected static UpperPlatform.Frame awaitFrame(UpperPlatform up, String link, int msgId) throws InterruptedException {
        UpperPlatform.Frame f = nextFrame(up, link, msgId, 20000);
        assertNotNull(f, String.format("no 0x%04X on %s", msgId, link));
        return f;
    }

    protected static UpperPlatform.Frame nextFrame(UpperPlatform up, String link, int msgId, long millis) throws InterruptedException {
        // nextFrame consumes every frame it reads, so frames passed over are lost to later calls,
        // and it returns null when the deadline passes.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // If the deadline passes between the loop check and this call, the timeout is zero or
            // negative and poll returns at once.
            UpperPlatform.Frame f = up.frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (f != null && f.link.equals(link) && f.msgId == msgId) {
                return f;
            }
        }
        return null;
    }

    /** Waits for a backend message that holds all the given texts. */
    protected static String awaitBackend(String... texts) throws InterruptedException {
        // The whole log is searched on each check, so a matching message received at any earlier
        // point is found too.
        Predicate<String> all = m -> java.util.Arrays.stream(texts).allMatch(m::contains);
        String m = awaitTrue(() -> BACKEND_LOG.stream().filter(all).findFirst().orElse(null), 20000);
        assertNotNull(m, "backend got no message with " + String.join(", ", texts));
        return m;
    }

    protected Integer column(String id, String column) {
        // The column name is pasted into the SQL, so only fixed names may be passed.
        // queryForObject throws when no row has this id.
        return jdbc.queryForObject("SELECT " + column + " FROM t809_platform WHERE id = ?", Integer.class, id);
    }

    /** Polls until the supplier gives a value that is not null and not false. */
    protected static <T> T awaitTrue(java.util.function.Supplier<T> check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while checks at least once even when millis is 0, with 100 ms between checks.
        do {
            T v = check.get();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
