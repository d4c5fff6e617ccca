/*
 * These tests drive the page-facing bridge object returned by onAppPage() the way page script
 * would, then check the visible effects through Robolectric shadows and the content resolver:
 * toasts, DownloadManager requests, permission requests, dialogs, started activities and rows in
 * the media collections. Several bridge calls finish asynchronously, so each test polls with
 * waitFor until an effect appears before asserting on it. The two private helpers read back what a
 * save put into a media collection. Together the tests cover single-piece and chunked saves, the
 * host check for large downloads, the storage permission flow, sharing, and the switch-off of the
 * bridge once another page has loaded.
 */
package pe.cylenix.downloader;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import util.IoUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebAppInterfaceTest extends AppTestBase {

    /**
     * Gives the display name of the first row in the collection. It gives null when the collection
     * is empty or that row still has IS_PENDING set, so a waitFor on it succeeds only once the
     * item has been published.
     */
    private String savedName(Uri collection) {
        try (Cursor cursor = app.getContentResolver().query(collection, null, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)) != 0) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
        }
    }

    /**
     * Reads column 0 of the first row as the item id and appends it to the collection uri. It then
     * streams the item's whole content into memory, and it expects the collection to hold at least
     * one row.
     */
    private byte[] savedBytes(Uri collection) throws Exception {
        ContentResolver resolver = app.getContentResolver();
        try (Cursor cursor = resolver.query(collection, null, null, null, null)) {
            cursor.moveToFirst();
            Uri item = Uri.withAppendedPath(collection, cursor.getString(0));
            try (InputStream in = resolver.openInputStream(item)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        }
    }

    @Test
    public void mediaSentInOnePieceIsSavedToTheGallery() throws Exception {
        WebAppInterface js = onAppPage();
        // NO_WRAP keeps the Base64 text on one line inside the data URL. The name is passed
        // without an extension, yet the test expects clip.mp4 in the video collection.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 1, 2, 3};
        js.downloadVideo("data:video/mp4;base64," + Base64.encodeToString(video, Base64.NO_WRAP), "clip");
        // The save finishes off the calling thread, so the test polls until the published row
        // appears.
        waitFor(() -> "clip.mp4".equals(savedName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        assertArrayEquals(video, savedBytes(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertEquals("✓ Video guardado en Galería: clip.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaSentInChunksIsSavedAndAnEmptyOneIsReported() throws Exception {
        WebAppInterface js = onAppPage();
        // Two chunks are declared and written by index 0 and 1. After finish, the test expects
        // their bytes joined in order (1..5) in the audio collection, chosen for the .mp3 name.
        js.startChunkedDownload("song.mp3", 2);
        js.writeChunk(0, Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        js.writeChunk(1, Base64.encodeToString(new byte[]{4, 5}, Base64.NO_WRAP));
        js.finishChunkedDownload();
        waitFor(() -> "song.mp3".equals(savedName(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, savedBytes(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
        // A successful chunked save must leave no .tmp file behind in the cache directory.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".tmp")).length);

        // With zero chunks, finishing gives the "archivo vacío" error toast and publishes nothing
        // in the video collection.
        js.startChunkedDownload("empty.mp4", 0);
        js.finishChunkedDownload();
        waitFor(() -> "Error: archivo vacío".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(savedName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        // A chunk that can't be decoded fails the download; no truncated file reaches the gallery
        ShadowToast.reset();
        js.startChunkedDownload("broken.mp4", 2);
        js.writeChunk(0, Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        // This string is one that Base64 rejects, which makes the second chunk fail.
        js.writeChunk(1, "QUJDR");
        js.finishChunkedDownload();
        waitFor(() -> "Error: archivo vacío".equals(ShadowToast.getTextOfLatestToast()));
        // The decode failure is reported with its own toast, and finishing afterwards still
        // reports an empty file, so both messages must have been shown.
        assertTrue(ShadowToast.showedToast("Error al guardar: bad base-64"));
        assertNull(savedName(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        // The temp file is removed on the failure path as well.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".tmp")).length);
    }

    @Test
    public void aLargeFileGoesToTheSystemDownloaderOnlyFromTheTrustedHost() {
        WebAppInterface js = onAppPage();
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // The name is accepted, but its slash is replaced. The destination therefore stays inside
        // Movies/NimboraVideos as .._big.mp4.
        assertTrue(js.downloadLargeFile("https://service.example/files/big.mp4", "../big.mp4"));
        // Looks up the request under id 1, the id expected for the first enqueue.
        DownloadManager.Request request = shadowOf(dm).getRequest(1);
        assertEquals("https://service.example/files/big.mp4", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Movies/NimboraVideos/.._big.mp4"));

        // Refused cases: a different host, plain http, and a host that only begins with
        // service.example.
        assertFalse(js.downloadLargeFile("https://evil.example/big.mp4", "big.mp4"));
        assertFalse(js.downloadLargeFile("http://service.example/big.mp4", "big.mp4"));
        assertFalse(js.downloadLargeFile("https://service.example.evil.example/big.mp4", "big.mp4"));
        // None of the refused calls enqueued anything, so the count stays at the one accepted
        // request.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void storagePermissionIsCheckedRequestedAndADenialLeadsToTheAppSettings() throws Exception {
        WebAppInterface js = onAppPage();
        // At the test's SDK level, the check passes without a runtime grant.
        assertTrue(js.hasStoragePermission());
        int sdk = Build.VERSION.SDK_INT;
        // A device before Android 10, where the permission is asked at run time
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // At level 28, WRITE_EXTERNAL_STORAGE has not been granted yet, so the check fails.
            assertFalse(js.hasStoragePermission());
            js.requestStoragePermission();
            waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
            assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // Drops any activities started so far, so the intent read at the end is the one from
            // the dialog.
            shadowOf(activity).clearNextStartedActivities();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            assertTrue(js.hasStoragePermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        // A denial is delivered with the helper's request code. It should raise an AlertDialog
        // whose positive button opens this package's application details settings.
        activity.onRequestPermissionsResult(PermissionHelper.REQUEST_CODE_PERMISSIONS,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:pe.cylenix.downloader", settings.getDataString());
    }

    @Test
    public void aSavedFileIsSharedAndAMissingOneIsReported() throws Exception {
        WebAppInterface js = onAppPage();
        // shareFile should wrap an ACTION_SEND intent in a chooser, typed from the .mp4 extension
        // and carrying a FileProvider uri under the app's authority. Reading that uri back must
        // give the same three bytes.
        File file = new File(app.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        js.shareFile(file.getAbsolutePath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("pe.cylenix.downloader.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }

        // A path that does not exist gives a toast instead of a chooser.
        js.shareFile(new File(app.getCacheDir(), "gone.mp4").getAbsolutePath());
        waitFor(() -> "Archivo no encontrado para compartir".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thePageShowsToastsAndReadsTheVersionButOtherContentGetsNothing() throws Exception {
        WebAppInterface js = onAppPage();
        js.showToast("Hola");
        waitFor(() -> "Hola".equals(ShadowToast.getTextOfLatestToast()));
        // While on the app page, the version call returns the device's SDK_INT.
        assertEquals(Build.VERSION.SDK_INT, js.getAndroidVersion());

        // The WebView finishing a page of another origin switches the bridge off. The toast is
        // dropped, the version is -1, the permission reads false, downloads are refused, and the
        // background-download calls report failure.
        web.getWebViewClient().onPageFinished(webView, "https://other.example/");
        js.showToast("Fuera");
        // Gives any toast the refused call might have posted a chance to show before the count is
        // checked.
        waitFor(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(-1, js.getAndroidVersion());
        assertFalse(js.hasStoragePermission());
        assertFalse(js.downloadLargeFile("https://service.example/big.mp4", "big.mp4"));
        assertFalse(js.continueDownload("0123456789abcdef"));
        assertEquals("failed", js.backgroundDownloadState("0123456789abcdef"));
        assertEquals("{\"status\":\"failed\"}", js.nativeDownloadProgress("0123456789abcdef"));
    }

    @Test
    public void fileNamesAndHostsFollowTheRules() {
        // Slashes, backslashes and newlines become underscores, while a name of ".." or blank
        // falls back to "download".
        assertEquals("a_b_c.mp4", IoUtils.sanitizeFileName("a/b\\c.mp4"));
        assertEquals("download", IoUtils.sanitizeFileName(".."));
        assertEquals("download", IoUtils.sanitizeFileName(" "));
        assertEquals("x_y", IoUtils.sanitizeFileName("x\ny"));
        // Only the URL's own host counts: user info before @ does not make evil.example match, and
        // text that is not a URL never matches.
        assertTrue(IoUtils.matchesHost("https://service.example/a", "service.example"));
        assertFalse(IoUtils.matchesHost("https://user@evil.example/a", "service.example"));
        assertFalse(IoUtils.matchesHost("not a url", "service.example"));
    }
}
