// Stand-in for the platform backend that the service's Feign client POSTs messages to, for runs and tests only:
// not part of the service. Run: java stubs/src/stubs/PlatformBackend.java [port]   (default 8099)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PlatformBackend {

    /** Bodies of the POSTs received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer server;

    /** Starts on the port (0 picks a free one); returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(ex.getRequestMethod())) {
                System.out.println("POST " + ex.getRequestURI() + " " + body);
                received.add(body);
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new PlatformBackend().start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("platform backend listening on " + port);
    }
}
