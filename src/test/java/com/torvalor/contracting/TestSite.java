/*
 * Serves HTTP on a free localhost port. It answers every path with the current status and body and
 * counts requests in hits. Tests change status and body between requests, and the handler reads
 * them on the server's threads, so the fields are volatile and the counter is atomic. url() gives
 * the root URL and stop() shuts the server down at once.
 */
package com.torvalor.contracting;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** A local site for the tests: answers every request with the set status and body, and counts them. */
final class TestSite {
    static final String NORMAL = "<html><head><title>Contracting</title></head><body>Projects</body></html>";
    /**
     * The card class is lower case here, while the detector test uses upper case.
     */
    static final String MAINTENANCE = "<html><body><div class=\"mnt-card\">Back soon</div></body></html>";

    volatile int status = 200;
    volatile String body = NORMAL;
    final AtomicInteger hits = new AtomicInteger();
    private final HttpServer server;

    TestSite() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // With the JDK server, a length of -1 sends no body, which is how the empty 503 case
            // is produced.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            // Closing the stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        });
        server.start();
    }

    String url() { return "http://localhost:" + server.getAddress().getPort() + "/"; }

    void stop() { server.stop(0); }
}
