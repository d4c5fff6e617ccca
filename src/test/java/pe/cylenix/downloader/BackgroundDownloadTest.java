package pe.cylenix.downloader;

import android.app.DownloadManager;

import androidx.work.Data;

import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import app.download.DownloadScheduler;
import stubs.AndroidHost;
import stubs.ServiceStub;
import stubs.StubHosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundDownloadTest extends AppTestBase {
    /**
     * A fresh UUID per test: 36 characters of hex and '-', within the 8–64 session id rule.
     */
    private final String id = UUID.randomUUID().toString();
    private DownloadManager dm;

    @Override
    protected void beforeLaunch() throws Exception {
        // Routed before launch, since the page load in onCreate already goes to this host.
        StubHosts.route("service.example", new ServiceStub().port());
        dm = app.getSystemService(DownloadManager.class);
    }

    private static String source(String name, byte[] content) throws Exception {
        File file = new File(Files.createTempDirectory("source").toFile(), name);
        Files.write(file.toPath(), content);
        // A file: url of a temporary file, sent as the video's source url.
        return file.toURI().toString();
    }

    private static byte[] mp4() {
        byte[] bytes = new byte[200];
        // "ftypisom" at offset 4 is the MP4 header mark. The other bytes are zero, 200 in all.
        System.arraycopy("ftypisom".getBytes(StandardCharsets.US_ASCII), 0, bytes, 4, 8);
        return bytes;
    }

    /** What the web app does before it hands the session over: it starts the preparation. */
    private void startPreparation(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://service.example/download-start").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The JSON is joined by hand. The id and the file url hold no quotes, so it stays
            // valid.
            out.write(("{\"sessionId\":\"" + id + "\",\"url\":\"" + url + "\",\"platform\":\"tiktok\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private String requestedUrl(long downloadId) {
        // Tests read request 1, the first request enqueued in the test.
        return shadowOf(shadowOf(dm).getRequest(downloadId)).getUri().toString();
    }

    @Test
    public void aPreparedSessionEndsInTheSystemDownload() throws Exception {
        WebAppInterface js = onAppPage();
        startPreparation(source("clip.mp4", mp4()));
        assertTrue(js.continueDownload(id));
        // The work is named by session id. Running it here lets the state be checked right after.
        AndroidHost.runWork(app, "cylenix-download-" + id);
        assertEquals("download_started", js.backgroundDownloadState(id));
        // The system download fetches from the service by session id, not from the source url.
        assertEquals("https://service.example/download-file/" + id, requestedUrl(1));
        // The saved name keeps the source name clip.mp4 under NimboraVideos.
        assertTrue(shadowOf(shadowOf(dm).getRequest(1)).getDestination().getPath().endsWith("/NimboraVideos/clip.mp4"));
    }

    @Test
    public void aDirectMp4IsCheckedByRangeAndDownloadedWithoutPreparation() throws Exception {
        WebAppInterface js = onAppPage();
        // The direct path skips /download-start, so only one request is made and it goes through
        // /direct-file/.
        assertTrue(js.continueDirectDownload(id, source("direct.mp4", mp4()), "tiktok", "720"));
        AndroidHost.runWork(app, "cylenix-download-" + id);
        assertEquals("download_started", js.backgroundDownloadState(id));
        assertTrue(requestedUrl(1).startsWith("https://service.example/direct-file/"));
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void stateAndProgressFollowTheWorkAndTheDownload() throws Exception {
        WebAppInterface js = onAppPage();
        assertEquals("unknown", js.backgroundDownloadState(id));
        assertEquals("{\"status\":\"unknown\"}", js.nativeDownloadProgress(id));
        startPreparation(source("clip.mp4", mp4()));
        js.continueDownload(id);
        // Until the work runs, the state is "preparing".
        assertEquals("preparing", js.backgroundDownloadState(id));
        assertEquals("{\"status\":\"preparing\"}", js.nativeDownloadProgress(id));

        AndroidHost.runWork(app, "cylenix-download-" + id);
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        shadowOf(request).setTotalSize(200);
        shadowOf(request).setBytesSoFar(50);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // percent = 50 * 100 / 200 = 25.
        assertEquals("{\"status\":\"downloading\",\"downloaded\":50,\"total\":200,\"percent\":25}", js.nativeDownloadProgress(id));
        shadowOf(request).setBytesSoFar(200);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("{\"status\":\"completed\",\"downloaded\":200,\"total\":200,\"percent\":100}", js.nativeDownloadProgress(id));
    }

    @Test
    public void badRequestsAreRefusedOrFail() throws Exception {
        WebAppInterface js = onAppPage();
        String url = source("clip.mp4", mp4());
        // "short" has 5 characters, below the 8 minimum. The path has '.' and '/'.
        assertFalse(js.continueDownload("short"));
        assertFalse(js.continueDownload("../../etc/passwd"));
        // An invalid id reads "failed" as a state but "unknown" as progress.
        assertEquals("failed", js.backgroundDownloadState("bad id"));
        assertEquals("{\"status\":\"unknown\"}", js.nativeDownloadProgress("bad id"));
        // youtube and myspace are refused for a direct download, while tiktok and facebook are
        // taken in the other tests.
        assertFalse(js.continueDirectDownload(id, url, "youtube", "720"));
        assertFalse(js.continueDirectDownload(id, url, "myspace", "360"));

        // started_at missing, then not a Long: the worker fails without polling
        String other = UUID.randomUUID().toString();
        // Enqueued directly: id has no started_at at all, and other has it as the String "1"
        // rather than a Long.
        DownloadScheduler.enqueueDownload(app, id, new Data.Builder().putString("session_id", id).build());
        DownloadScheduler.enqueueDownload(app, other, new Data.Builder().putString("session_id", other).putString("started_at", "1").build());
        AndroidHost.runWork(app, "cylenix-download-" + id);
        AndroidHost.runWork(app, "cylenix-download-" + other);
        assertEquals("failed", js.backgroundDownloadState(id));
        assertEquals("failed", js.backgroundDownloadState(other));
        // Neither bad job reaches DownloadManager.
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    @Test
    public void aNonMp4DirectTryFallsBackToPreparation() throws Exception {
        WebAppInterface js = onAppPage();
        // 300 zero bytes have no ftyp mark, so the work falls back to preparation and
        // /download-file/.
        assertTrue(js.continueDirectDownload(id, source("page.mp4", new byte[300]), "facebook", "480"));
        AndroidHost.runWork(app, "cylenix-download-" + id);
        assertEquals("download_started", js.backgroundDownloadState(id));
        assertEquals("https://service.example/download-file/" + id, requestedUrl(1));
    }

    @Test
    public void aFailedPollKeepsPollingUntilTheServiceReportsAnError() throws Exception {
        // The first poll gets 503, then "error" repeats. The 503 must not stop the polling, so the
        // second poll ends it.
        ScriptedServer service = new ScriptedServer()
                .answer("/progress-poll/" + id, 503, "")
                .answer("/progress-poll/" + id, 200, "{\"status\":\"error\"}");
        StubHosts.route("service.example", service.port());
        WebAppInterface js = onAppPage();
        js.continueDownload(id);
        AndroidHost.runWork(app, "cylenix-download-" + id);
        assertEquals(2, service.hits("/progress-poll/" + id));
        assertEquals("failed", js.backgroundDownloadState(id));
    }

    @Test
    public void aDirectFileOutsideDirectFileIsNotDownloaded() throws Exception {
        ScriptedServer service = new ScriptedServer()
                .answer("/direct-start", 200, "{\"download_url\":\"/download-file/x\",\"filename\":\"a.mp4\"}")
                .answer("/download-start", 200, "{\"status\":\"running\"}")
                .answer("/progress-poll/" + id, 200, "{\"status\":\"error\"}");
        StubHosts.route("service.example", service.port());
        WebAppInterface js = onAppPage();
        js.continueDirectDownload(id, "https://cdn.example/a.mp4", "tiktok", "720");
        AndroidHost.runWork(app, "cylenix-download-" + id);
        assertEquals(0, service.hits("/download-file/x"));
        assertEquals(1, service.hits("/download-start"));
        assertEquals("failed", js.backgroundDownloadState(id));
        assertEquals(0, shadowOf(dm).getRequestCount());
    }
}
