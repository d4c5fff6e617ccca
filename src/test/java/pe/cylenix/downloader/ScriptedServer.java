package pe.cylenix.downloader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A test server that gives each path its listed answers in turn (the last one repeats). */
final class ScriptedServer {
    private final Map<String, Deque<Object[]>> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final HttpServer server;

    ScriptedServer() throws IOException {
        // Port 0 lets the system pick a free port. port() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request is counted before it is answered, 404s included.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            // The request body is drained before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            Deque<Object[]> queue = answers.get(path);
            // An unknown path gets 404 with no body. A queue is popped until one answer is left,
            // which then repeats.
            Object[] answer = queue == null ? new Object[]{404, new byte[0]}
                    : queue.size() > 1 ? queue.poll() : queue.peek();
            byte[] body = (byte[]) answer[1];
            // For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty body
            // must use -1.
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    ScriptedServer answer(String path, int status, String body) {
        return answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    ScriptedServer answer(String path, int status, byte[] body) {
        // Answers for a path are given in the order they were added.
        answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[]{status, body});
        return this;
    }

    int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    int port() {
        return server.getAddress().getPort();
    }
}
