/*
 * Gives tests a real HTTP endpoint and polling helpers for work on background threads. A test
 * registers bodies with serve, points the code under test at url(path), and can read hits(path)
 * afterwards. The request handler looks up each path in the same concurrent maps. zip builds a
 * one-entry archive to serve. waitFor and waitForThreadsToLeave poll until a condition holds or
 * time runs out.
 */
package com.privotec.testutil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An HTTP server on 127.0.0.1 that serves the bodies it was given by path and counts the requests.
 */
public class LoopbackServer {
    private final HttpServer server;
    /**
     * Concurrent because the server's handler thread reads these maps while the test thread writes
     * them.
     */
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests answered with 404 count too; the path
            // excludes any query string.
            hits.merge(path, 1, Integer::sum);
            byte[] body = bodies.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, String body) {
        serve(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public void serve(String path, byte[] body) {
        // Replaces any earlier body for the path; the array is stored as given, not copied.
        bodies.put(path, body);
    }

    public int hits(String path) {
        // Returns 0 for a path never requested.
        return hits.getOrDefault(path, 0);
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    public static byte[] zip(String entryName, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
            zip.closeEntry();
        }
        // Read only after the try block, once closing the stream has written the end of the
        // archive.
        return bytes.toByteArray();
    }

    /**
     * Waits up to ten seconds for work on real background threads.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 50 ms make the ten seconds; a condition that is already true returns
        // without sleeping.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // Checked once more, so a condition met during the last sleep still counts; false means a
        // timeout, not an exception.
        return condition.getAsBoolean();
    }

    /**
     * Waits up to ten seconds until no other thread runs code of the given class or its inner
     * classes, so that what a background thread does after the value a test waited for is done too.
     */
    public static boolean waitForThreadsToLeave(Class<?> owner) throws InterruptedException {
        // Skips the calling thread, whose own stack holds the test. The prefix match also covers
        // inner classes named Owner$Inner and any class whose name starts with the owner's name.
        return waitFor(() -> Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> thread.getKey() != Thread.currentThread())
                .flatMap(thread -> Arrays.stream(thread.getValue()))
                .noneMatch(frame -> frame.getClassName().startsWith(owner.getName())));
    }
}
