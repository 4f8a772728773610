/*
 * Serves fixed byte bodies over HTTP from a free loopback port so tests can download without a
 * network; every request is counted, and /slow.mp3 stalls partway until release is counted down or
 * ten seconds pass.
 */
package com.raltemex.sholawatbanjarimqoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on the loopback address: /track.mp3 (audio), /page.html, /slow.mp3 (holds after 3 MB), else 404. */
final class TestHttpServer implements AutoCloseable {
    /**
     * Built once, so each request returns the same bytes tests can compare against.
     */
    static final byte[] TRACK = bytes(300 * 1024);
    private static final byte[] SLOW = bytes(4 * 1024 * 1024);

    /**
     * Counts every request, including ones answered with 404.
     */
    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestHttpServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/track.mp3") ? TRACK : path.equals("/slow.mp3") ? SLOW : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // Any other path gets the HTML body with status 404; the declared length is the full
            // body, so a client reading /slow.mp3 blocks after the first 3 MB.
            exchange.sendResponseHeaders(body != TRACK && body != SLOW && !path.equals("/page.html") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    out.write(body, 0, 3 * 1024 * 1024);
                    out.flush();
                    // On timeout await simply returns, and the rest of the body is sent anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 3 * 1024 * 1024, body.length - 3 * 1024 * 1024);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 31 + i / 251);
        }
        return bytes;
    }

    @Override
    public void close() {
        // Counting down first lets a handler held on /slow.mp3 finish instead of waiting out its
        // timeout.
        release.countDown();
        server.stop(0);
    }
}
