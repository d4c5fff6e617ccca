// Stand-in used for runs and tests of the Android app: a local version of the update
// server at https://updates.example (update metadata at /app-update, the APK at /apk).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class UpdateServerStub {
    private final File apk;
    private final int versionCode;
    private final String versionName;
    private final HttpServer server;

    public UpdateServerStub(File apk, int versionCode, String versionName) throws IOException {
        this.apk = apk;
        this.versionCode = versionCode;
        this.versionName = versionName;
        server = StubHttp.start(this::handle);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        StubHttp.stop(server);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("GET")) {
            StubHttp.sendStatus(ex, 404);
        } else if (path.equals("/app-update")) {
            StubHttp.sendJson(ex, 200, "{\"versionCode\":" + versionCode
                    + ",\"versionName\":" + StubHttp.quote(versionName)
                    + ",\"downloadUrl\":\"/apk\""
                    + ",\"sha256\":\"" + sha256() + "\""
                    + ",\"sizeBytes\":" + apk.length() + "}");
        } else if (path.equals("/apk")) {
            try (InputStream in = Files.newInputStream(apk.toPath())) {
                StubHttp.sendStream(ex, 200, "application/vnd.android.package-archive", in, apk.length());
            }
        } else {
            StubHttp.sendStatus(ex, 404);
        }
    }

    private String sha256() throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(apk.toPath())) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
            }
            return HexFormat.of().formatHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: UpdateServerStub <apk> <versionCode> <versionName>");
            System.exit(2);
        }
        UpdateServerStub stub = new UpdateServerStub(new File(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("update server stub on http://127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }
}
