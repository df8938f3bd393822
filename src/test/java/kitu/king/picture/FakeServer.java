/*
 * Runs a real HTTP server on a free loopback port that answers each request from a queue of status
 * and body pairs, dropping a reply only while another is queued, so the last one repeats for every
 * later request. Each request is logged as its path, a question mark and its body. Replies must be
 * queued before the first request arrives; the handler and reply() lock on the same object.
 */
package kitu.king.picture;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A server on this machine that answers each request with the next reply a test queued (the last
 * one repeats), and keeps the request bodies.
 */
public final class FakeServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each entry is {status, body}, in the order reply() added them.
     */
    private final Deque<Object[]> replies = new ArrayDeque<>();
    public final List<String> requests = new ArrayList<>();

    public FakeServer() throws IOException {
        // Port 0 takes any free port; url() reads the port it got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] reply;
            synchronized (this) {
                requests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = replies.size() > 1 ? replies.poll() : replies.peek();
            }
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body; otherwise the exact byte length is
            // sent.
            exchange.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    /**
     * Returns this so replies can be chained.
     */
    public synchronized FakeServer reply(int status, String body) {
        replies.add(new Object[]{status, body});
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }
}
