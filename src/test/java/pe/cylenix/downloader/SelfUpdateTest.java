package pe.cylenix.downloader;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import app.download.DownloadClickListener;
import app.download.UpdateCheckTask;
import app.download.UpdatePromptTask;
import app.update.DownloadTask;
import stubs.StubHosts;
import stubs.UpdateServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SelfUpdateTest extends AppTestBase {
    @Rule
    public TestName test = new TestName();
    private final byte[] apk = new byte[4096];

    @Override
    protected void beforeLaunch() throws Exception {
        // Seed 7 gives the same 4096 bytes on every run. They are filled before launch because the
        // stub serves them.
        new Random(7).nextBytes(apk);
        // Only this test routes the update host before launch, because onCreate starts the update
        // check. The others route it later and run the tasks themselves.
        if (test.getMethodName().equals("aNewerVersionIsOfferedDownloadedVerifiedAndInstalled")) {
            File file = File.createTempFile("app", ".apk");
            Files.write(file.toPath(), apk);
            StubHosts.route("updates.example", new UpdateServerStub(file, 2, "0.2.0").port());
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // Lowercase hex, two digits per byte, 64 characters in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject release(int versionCode, String sha256, long size) throws Exception {
        return new JSONObject().put("versionCode", versionCode).put("versionName", "0.2.0")
                .put("downloadUrl", "/apk").put("sha256", sha256).put("sizeBytes", size);
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedVerifiedAndInstalled() throws Exception {
        // The update check runs on its own thread, so the dialog comes later.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Actualizar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The authority matches the one installApk builds from the package name.
        assertEquals("pe.cylenix.downloader.fileprovider", install.getData().getAuthority());
        // The installer must get exactly the bytes the server sent.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        waitFor(() -> "Actualización descargada. Instalando...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anUpdateThatIsNotNewerOrIsMalformedIsNotOffered() throws Exception {
        String sha = sha256(apk);
        // One answer per run, in order: not newer than 1, hash in uppercase, 1023 bytes, and
        // 157286401 bytes (one byte over 150 MiB). None may be offered.
        ScriptedServer updates = new ScriptedServer()
                .answer("/app-update", 200, release(1, sha, apk.length).toString())
                .answer("/app-update", 200, release(2, sha.toUpperCase(), apk.length).toString())
                .answer("/app-update", 200, release(2, sha, 1023).toString())
                .answer("/app-update", 200, release(2, sha, 157286401).toString());
        StubHosts.route("updates.example", updates.port());
        DownloadTask task = new DownloadTask(activity);
        for (int i = 0; i < 4; i++) {
            new UpdateCheckTask(task, 1).run();
        }
        waitFor(() -> true);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadThatDoesNotMatchTheAnnouncementIsRejected() throws Exception {
        String sha = sha256(apk);
        ScriptedServer updates = new ScriptedServer().answer("/apk", 200, apk);
        StubHosts.route("updates.example", updates.port());
        DownloadTask task = new DownloadTask(activity);
        File saved = new File(activity.getCacheDir(), "app-update.apk");
        // The announced size is one byte too many, then the hash is that of other data.
        JSONObject[] wrong = {release(2, sha, apk.length + 1), release(2, sha256(new byte[1]), apk.length)};
        for (JSONObject release : wrong) {
            // Set as a click would set it. A failed check must clear it and leave no saved file.
            task.inProgress = true;
            new UpdatePromptTask(task, release, 1).run();
            assertEquals("No se pudo verificar la actualización.", ShadowToast.getTextOfLatestToast());
            assertFalse(saved.exists());
            assertFalse(task.inProgress);
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second click while a download runs starts nothing
        task.inProgress = true;
        int toasts = ShadowToast.shownToastCount();
        new DownloadClickListener(task, release(2, sha, apk.length)).onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> true);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(2, updates.hits("/apk"));
    }
}
