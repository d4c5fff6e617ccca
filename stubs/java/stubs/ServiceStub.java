// Stand-in used for runs and tests of the Android app: a small working local version of
// the media service at https://service.example (download sessions with progress polling,
// and direct MP4 downloads served with Range support).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServiceStub {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{1,18})-(\\d{0,18})");

    private static final class Session {
        volatile String status = "running";
        volatile Path file;
        volatile String filename;
    }

    private static final class Direct {
        final Path file;
        final String filename;

        Direct(Path file, String filename) {
            this.file = file;
            this.filename = filename;
        }
    }

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Direct> directs = new ConcurrentHashMap<>();
    private final Queue<Path> tempFiles = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    public ServiceStub() throws IOException {
        server = StubHttp.start(this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        StubHttp.stop(server);
        for (Path p : tempFiles) {
            try {
                Files.deleteIfExists(p);
            } catch (IOException ignored) {
                // best effort
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/download-start")) {
            downloadStart(ex);
        } else if (method.equals("GET") && path.startsWith("/progress-poll/")) {
            progressPoll(ex, path.substring("/progress-poll/".length()));
        } else if (method.equals("GET") && path.startsWith("/download-file/")) {
            Session s = sessions.get(path.substring("/download-file/".length()));
            if (s != null && s.status.equals("done")) {
                sendFile(ex, s.file, "application/octet-stream");
            } else {
                StubHttp.sendStatus(ex, 404);
            }
        } else if (method.equals("POST") && path.equals("/direct-start")) {
            directStart(ex);
        } else if (method.equals("GET") && path.startsWith("/direct-file/")) {
            directFile(ex, directs.get(path.substring("/direct-file/".length())));
        } else {
            StubHttp.sendStatus(ex, 404);
        }
    }

    private void downloadStart(HttpExchange ex) throws IOException {
        Map<String, String> body = body(ex);
        String id = body == null ? null : body.get("sessionId");
        String url = body == null ? null : body.get("url");
        if (id == null || id.isEmpty() || url == null || url.isEmpty()) {
            StubHttp.sendJson(ex, 400, "{\"error\":\"sessionId and url are required\"}");
            return;
        }
        Session s = new Session();
        sessions.put(id, s);
        Thread t = new Thread(() -> {
            try {
                s.file = fetch(url);
                s.filename = filename(url);
                s.status = "done";
            } catch (IOException | RuntimeException e) {
                s.status = "error";
            }
        }, "service-stub-fetch");
        t.setDaemon(true);
        t.start();
        StubHttp.sendJson(ex, 200, "{\"status\":\"running\"}");
    }

    private void progressPoll(HttpExchange ex, String id) throws IOException {
        Session s = sessions.get(id);
        String status = s == null ? "unknown" : s.status;
        if (status.equals("done")) {
            StubHttp.sendJson(ex, 200, "{\"status\":\"done\",\"filename\":" + StubHttp.quote(s.filename) + "}");
        } else {
            StubHttp.sendJson(ex, 200, "{\"status\":" + StubHttp.quote(status) + "}");
        }
    }

    private void directStart(HttpExchange ex) throws IOException {
        Map<String, String> body = body(ex);
        String url = body == null ? null : body.get("url");
        if (url == null || url.isEmpty()) {
            StubHttp.sendJson(ex, 400, "{\"error\":\"url is required\"}");
            return;
        }
        Path file;
        try {
            file = fetch(url);
        } catch (IOException | RuntimeException e) {
            StubHttp.sendJson(ex, 422, "{\"error\":" + StubHttp.quote("fetch failed: " + e) + "}");
            return;
        }
        if (!isMp4(file)) {
            Files.deleteIfExists(file);
            StubHttp.sendJson(ex, 422, "{\"error\":\"not an MP4 file\"}");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        String name = filename(url);
        directs.put(token, new Direct(file, name));
        StubHttp.sendJson(ex, 200, "{\"download_url\":" + StubHttp.quote("/direct-file/" + token)
                + ",\"filename\":" + StubHttp.quote(name) + "}");
    }

    private void directFile(HttpExchange ex, Direct d) throws IOException {
        if (d == null) {
            StubHttp.sendStatus(ex, 404);
            return;
        }
        long size = Files.size(d.file);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches()) {
            sendFile(ex, d.file, "video/mp4");
            return;
        }
        long start = Long.parseLong(m.group(1));
        long end = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
        if (start >= size || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
            StubHttp.sendStatus(ex, 416);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        try (InputStream in = Files.newInputStream(d.file)) {
            in.skipNBytes(start);
            StubHttp.sendStream(ex, 206, "video/mp4", in, end - start + 1);
        }
    }

    private static void sendFile(HttpExchange ex, Path file, String contentType) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        try (InputStream in = Files.newInputStream(file)) {
            StubHttp.sendStream(ex, 200, contentType, in, Files.size(file));
        }
    }

    private static Map<String, String> body(HttpExchange ex) throws IOException {
        try {
            return StubHttp.parseFlatJson(StubHttp.readBody(ex));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Path fetch(String url) throws IOException {
        Path tmp = Files.createTempFile("service-stub-", ".bin");
        tempFiles.add(tmp);
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
        return tmp;
    }

    private static boolean isMp4(Path file) throws IOException {
        byte[] head = new byte[8];
        try (InputStream in = Files.newInputStream(file)) {
            if (in.readNBytes(head, 0, 8) < 8) {
                return false;
            }
        }
        return new String(head, 4, 4, StandardCharsets.US_ASCII).equals("ftyp");
    }

    /** Last path segment of url (query and fragment dropped). */
    private static String filename(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static void main(String[] args) throws Exception {
        ServiceStub stub = new ServiceStub();
        System.out.println("service stub on http://127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }
}
