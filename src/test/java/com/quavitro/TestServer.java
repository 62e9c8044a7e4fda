package com.quavitro;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.rules.ExternalResource;

/**
 * A local HTTP server on 127.0.0.1 that serves given bytes, fast or slowly, and keeps each
 * request's headers. As a JUnit rule it runs for one test.
 */
public class TestServer extends ExternalResource {
    private HttpServer server;
    public final Map<String, Headers> requests = new ConcurrentHashMap<>();

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads back the real one. A backlog of
        // 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor, so a slow response doesn't hold up other requests to the same server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    protected void after() {
        // Stops at once, without waiting for exchanges still running.
        server.stop(0);
    }

    /** Serves body at path, pausing pauseMs before each KiB; returns its URL. */
    public String serve(String path, byte[] body, long pauseMs) {
        // Each path can get a context only once per server; serving it again throws.
        server.createContext(path, exchange -> {
            // Only the last request's headers are kept for each path.
            requests.put(path, exchange.getRequestHeaders());
            // Sets a fixed Content-Length. HttpServer reads a length of 0 as chunked, so an empty
            // body would go out chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For example, 400000 bytes at 10 ms give 391 chunks, about 3.9 s in all.
                for (int at = 0; at < body.length; at += 1024) {
                    if (pauseMs > 0) Thread.sleep(pauseMs);
                    out.write(body, at, Math.min(1024, body.length - at));
                    // Flushed per chunk, so the client gets the bytes gradually.
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        return url(path);
    }

    /** Serves body at path in chunks, with no length header; returns its URL. */
    public String serveWithoutLength(String path, byte[] body) {
        server.createContext(path, exchange -> {
            // A length of 0 makes HttpServer send a chunked reply with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    /** The URL of path; paths not served answer 404. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A silent 8-bit mono WAV of that many seconds at that many frames a second. */
    public static byte[] wav(int seconds, int rate) throws IOException {
        // Signed 8-bit mono, little-endian, one byte per frame, so wav(3, 8000) holds 24000 data
        // bytes after the header.
        AudioFormat format = new AudioFormat(rate, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame count is widened to long here.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[rate * seconds]), format, (long) rate * seconds),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
