// Stand-in for the upper (supervising) platform of JT/T 809, for runs and tests only: not part of the service.
// Run: java stubs/src/stubs/UpperPlatform.java --port 9001 --edition 2011|2019 --user 10001 --password pass1234
//          --center 1001 [--m1 N --ia1 N --ic1 N]
// then type lines "main|slave <msgIdHex> [bodyHex]" to send frames.
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps one main link at a time, splits incoming bytes on 0x5B/0x5D, unescapes them, drops frames
 * whose MSG_LENGTH or CRC is wrong, decrypts bodies with the M1/IA1/IC1 stream and queues each
 * frame in frames. On the main link it answers only 0x1001, 0x1005 and 0x1003; a login matching
 * user, password and centre releases the latch, then after 1.5 s it opens the slave link to the IP
 * and port from the login body and sends 0x9001 with the verify code. Everything it sends is
 * unencrypted and carries the centre of the last login attempt.
 */
public class UpperPlatform {

    /** A received frame; body already decrypted. */
    public static class Frame {
        public String link;
        public int msgId;
        public long sn, centerId;
        public int encryptFlag;
        public byte[] body;

        @Override
        public String toString() {
            return String.format("[%s] 0x%04X sn=%d centre=%d enc=%d body=%s", link, msgId, sn, centerId, encryptFlag, hex(body));
        }
    }

    public final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private final int edition, headLen;
    private final long userId, centerId, m1, ia1, ic1;
    private final String password;
    private final AtomicLong sn = new AtomicLong();
    private final Random random = new Random();
    private int port;
    private ServerSocket server;
    private volatile Socket main, slave;
    private volatile long verifyCode, loginCenter;
    private final CountDownLatch login = new CountDownLatch(1);

    public UpperPlatform(int port, int edition, long userId, String password, long centerId, long m1, long ia1, long ic1) {
        this.port = port;
        this.edition = edition;
        this.headLen = edition == 2019 ? 30 : 22;
        this.userId = userId;
        this.password = password;
        this.centerId = centerId;
        this.m1 = m1;
        this.ia1 = ia1;
        this.ic1 = ic1;
        this.loginCenter = centerId;
    }

    /** Binds the main-link server (port 0 picks a free one, see port()) and accepts in the background. */
    public void start() throws IOException {
        server = new ServerSocket(port);
        port = server.getLocalPort();
        log("upper platform (" + edition + ") listening on " + port);
        thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    close(main);
                    main = s;
                    log("main link accepted from " + s.getRemoteSocketAddress());
                    thread(() -> read("main", s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void stop() {
        close(server);
        close(main);
        close(slave);
    }

    public int port() {
        return port;
    }

    /** Verify code of the last good login. */
    public long verifyCode() {
        return verifyCode;
    }

    /** Waits for the first good login. */
    public boolean awaitLogin(long millis) throws InterruptedException {
        return login.await(millis, TimeUnit.MILLISECONDS);
    }

    /** Closes the main link connection from this side. */
    public void dropMain() {
        close(main);
    }

    /** Sends a frame (unencrypted) on "main" or "slave". */
    public void send(String link, int msgId, byte[] body) throws IOException {
        Socket s = "slave".equals(link) ? slave : main;
        if (s == null) {
            throw new IOException(link + " link not open");
        }
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(d);
        o.writeInt(2 + headLen + body.length + 2);
        o.writeInt((int) sn.incrementAndGet());
        o.writeShort(msgId);
        o.writeInt((int) loginCenter);
        o.write(new byte[] {1, 2, 15, 0});
        o.writeInt(0);
        if (headLen == 30) {
            o.writeLong(System.currentTimeMillis() / 1000);
        }
        o.write(body);
        o.writeShort(crc(d.toByteArray(), d.size()));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(0x5B);
        for (byte b : d.toByteArray()) {
            int v = b & 0xFF;
            if (v == 0x5B || v == 0x5A) {
                f.write(0x5A);
                f.write(v == 0x5B ? 1 : 2);
            } else if (v == 0x5D || v == 0x5E) {
                f.write(0x5E);
                f.write(v == 0x5D ? 1 : 2);
            } else {
                f.write(v);
            }
        }
        f.write(0x5D);
        synchronized (s) {
            s.getOutputStream().write(f.toByteArray());
            s.getOutputStream().flush();
        }
        log("sent [" + link + "] " + String.format("0x%04X", msgId) + " body=" + hex(body));
    }

    private void read(String link, Socket s) {
        try (InputStream in = new BufferedInputStream(s.getInputStream())) {
            ByteArrayOutputStream buf = null;
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 0x5B) {
                    buf = new ByteArrayOutputStream();
                } else if (b == 0x5D && buf != null) {
                    frame(link, unescape(buf.toByteArray()));
                    buf = null;
                } else if (buf != null) {
                    buf.write(b);
                }
            }
        } catch (IOException e) {
            // closed
        }
        log(link + " link closed");
    }

    private void frame(String link, byte[] d) {
        if (d.length < headLen + 2) {
            log("[" + link + "] short frame: " + hex(d));
            return;
        }
        int n = d.length - 2;
        long len = u(d, 0, 4);
        int crc = (int) u(d, n, 2);
        if (len != d.length + 2 || crc != crc(d, n)) {
            log("[" + link + "] bad frame (MSG_LENGTH " + len + " vs " + (d.length + 2) + ", CRC " + crc + " vs " + crc(d, n) + "): " + hex(d));
            return;
        }
        Frame f = new Frame();
        f.link = link;
        f.sn = u(d, 4, 4);
        f.msgId = (int) u(d, 8, 2);
        f.centerId = u(d, 10, 4);
        f.encryptFlag = d[17] & 0xFF;
        f.body = Arrays.copyOfRange(d, headLen, n);
        if (f.encryptFlag == 1) {
            long k = u(d, 18, 4), mod = m1 == 0 ? 1 : m1;
            k = k == 0 ? 1 : k;
            for (int i = 0; i < f.body.length; i++) {
                k = (ia1 * (k % mod) + ic1) & 0xFFFFFFFFL;
                f.body[i] ^= (byte) (k >> 20);
            }
        }
        log(f.toString());
        frames.add(f);
        try {
            if ("main".equals(link)) {
                answer(f);
            }
        } catch (IOException e) {
            log("answer failed: " + e);
        }
    }

    private void answer(Frame f) throws IOException {
        switch (f.msgId) {
            case 0x1001: {
                byte[] b = f.body;
                int ipAt = edition == 2019 ? 16 : 12;
                if (b.length < ipAt + 34) {
                    log("short login body");
                    return;
                }
                String pwd = str(b, 4, 8), ip = str(b, ipAt, 32);
                int downPort = (int) u(b, ipAt + 32, 2);
                int result = u(b, 0, 4) != userId ? 3 : !pwd.equals(password) ? 4 : f.centerId != centerId ? 2 : 0;
                long code = random.nextInt() & 0xFFFFFFFFL;
                loginCenter = f.centerId;
                send("main", 0x1002, new byte[] {(byte) result, (byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code});
                if (result == 0) {
                    verifyCode = code;
                    login.countDown();
                    thread(() -> connectSlave(ip, downPort, code));
                }
                break;
            }
            case 0x1005:
                send("main", 0x1006, new byte[0]);
                break;
            case 0x1003:
                send("main", 0x1004, new byte[0]);
                break;
            default:
        }
    }

    private void connectSlave(String ip, int downPort, long code) {
        try {
            Thread.sleep(1500); // leaves the lower platform time to take the login reply first
            close(slave);
            Socket s = new Socket(ip, downPort);
            slave = s;
            log("slave link connected to " + ip + ":" + downPort);
            thread(() -> read("slave", s));
            send("slave", 0x9001, new byte[] {(byte) (code >> 24), (byte) (code >> 16), (byte) (code >> 8), (byte) code});
        } catch (Exception e) {
            log("slave link to " + ip + ":" + downPort + " failed: " + e);
        }
    }

    private static byte[] unescape(byte[] e) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < e.length; i++) {
            int b = e[i] & 0xFF;
            if ((b == 0x5A || b == 0x5E) && i + 1 < e.length) {
                int n = e[++i];
                o.write(b == 0x5A ? (n == 1 ? 0x5B : 0x5A) : (n == 1 ? 0x5D : 0x5E));
            } else {
                o.write(b);
            }
        }
        return o.toByteArray();
    }

    /** CRC-16/CCITT, poly 0x1021, init 0xFFFF. */
    public static int crc(byte[] d, int len) {
        int c = 0xFFFF;
        for (int i = 0; i < len; i++) {
            c ^= (d[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
            }
        }
        return c & 0xFFFF;
    }

    private static long u(byte[] d, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (d[at + i] & 0xFF);
        }
        return v;
    }

    private static String str(byte[] d, int at, int n) {
        int e = at;
        while (e < at + n && d[e] != 0) {
            e++;
        }
        return new String(d, at, e - at, Charset.forName("GBK"));
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    public static byte[] unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void log(String s) {
        System.out.println(s);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            a.put(args[i].replace("--", ""), args[i + 1]);
        }
        UpperPlatform p = new UpperPlatform(Integer.parseInt(a.getOrDefault("port", "9001")),
            Integer.parseInt(a.getOrDefault("edition", "2011")), Long.parseLong(a.getOrDefault("user", "10001")),
            a.getOrDefault("password", "pass1234"), Long.parseLong(a.getOrDefault("center", "1001")),
            Long.parseLong(a.getOrDefault("m1", "0")), Long.parseLong(a.getOrDefault("ia1", "0")),
            Long.parseLong(a.getOrDefault("ic1", "0")));
        p.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2) {
                continue;
            }
            try {
                p.send(w[0], Integer.parseInt(w[1].replace("0x", ""), 16), w.length > 2 ? unhex(w[2]) : new byte[0]);
            } catch (Exception e) {
                log("not sent: " + e);
            }
        }
        // stdin closed (e.g. run in the background): keep serving
        Thread.currentThread().join();
    }
}
