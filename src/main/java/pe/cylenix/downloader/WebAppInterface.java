/*
 * Exposes native download, storage and sharing actions to a WebView page through
 * @JavascriptInterface methods. Each exposed method first calls isTrustedContent and, when it
 * returns false, does nothing or returns a failure value. Chunked saving is a three-step protocol
 * sharing chunkedStream, chunkedTempFile, chunkedFilename and finishThread: startChunkedDownload
 * opens a cache temp file, writeChunk appends decoded base64 bytes in call order, and
 * finishChunkedDownload starts a background thread that the next start waits for. Background
 * downloads are enqueued through DownloadScheduler keyed by a session id, and their state is
 * polled from WorkManager under the tag "cylenix-download-" plus that id.
 */
package pe.cylenix.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.Data;

import util.IoUtils;
import androidx.work.WorkManager;

import app.download.AppInitRunnable;
import app.download.GallerySaver;
import app.download.DownloadScheduler;
import app.download.TaskRunnable;

import android.Manifest;

import kotlin.Pair;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.ToastRunnable;

public final class WebAppInterface {
    private final String TAG;
    private final String trustedHost;
    private final Function0<Boolean> isTrustedContent;
    private FileOutputStream chunkedStream;
    private Thread finishThread;
    private File chunkedTempFile;
    private String chunkedFilename;
    private final Context context;
    private final GallerySaver downloadManager;

    /**
     * isTrustedContent is kept as a function and invoked on every bridge call, so trust is
     * re-checked per call rather than fixed at construction.
     */
    public WebAppInterface(Context context, GallerySaver downloadManager, String trustedHost, Function0<Boolean> isTrustedContent) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.trustedHost = trustedHost;
        this.isTrustedContent = isTrustedContent;
        this.TAG = "WebAppInterface";
        this.chunkedFilename = "";
    }

    // Static entry points called by the runnables that wrap the lambda bodies below.
    public static void runRequestStoragePermission(MainActivity activity) {
        requestStoragePermissionImpl(activity);
    }

    public static void runFinishChunkedDownload(WebAppInterface webAppInterface) {
        finishChunkedDownloadImpl(webAppInterface);
    }

    public static void runShowToast(WebAppInterface webAppInterface, String message) {
        showToastImpl(webAppInterface, message);
    }

    /**
     * Close failures are swallowed so the temp file is still deleted and both fields are reset.
     * Afterwards writeChunk has no stream and drops incoming bytes until the next start.
     * chunkedFilename is left unchanged.
     */
    private final void cleanupChunkedState() {
        try {
            FileOutputStream stream;
            if ((stream = this.chunkedStream) != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }

        this.chunkedStream = null;
        File tempFile;
        if ((tempFile = this.chunkedTempFile) != null) {
            tempFile.delete();
        }

        this.chunkedTempFile = null;
    }

    public static void runDownloadVideo(String base64Data, WebAppInterface webAppInterface, String filename) {
        downloadVideoImpl(base64Data, webAppInterface, filename);
    }

    /**
     * Any failure, including malformed base64, is caught here, logged and shown as a toast;
     * nothing propagates to the thread that runs it.
     */
    private static final void downloadVideoImpl(String base64Data, WebAppInterface webAppInterface, String filename) {
        try {
            // Eliminar prefijo data URL si existe
            String pureBase64 = base64Data;
            // Keeps only the text after the first comma, so "data:video/mp4;base64,AAAA" becomes
            // "AAAA"; plain base64 without a comma is used as is.
            if (base64Data.contains(",")) {
                pureBase64 = StringsKt.substringAfter(base64Data, ",", base64Data);
            }

            // Decodificar Base64
            byte[] videoBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            String safeName = IoUtils.sanitizeFileName(filename);
            safeName = webAppInterface.ensureVideoExtension(safeName);

            webAppInterface.downloadManager.saveBytesToGallery(videoBytes, safeName);

        } catch (Exception e) {
            Log.e(webAppInterface.TAG, "Error in downloadVideo", e);
            webAppInterface.showToast("Error al guardar: " + e.getMessage());
        }
    }

    /**
     * Trims the name, then keeps it unchanged if it contains any dot, and otherwise appends
     * ".mp4". For example, "clip" becomes "clip.mp4", "clip.v1" stays as it is, and " a.mkv "
     * becomes "a.mkv".
     */
    private final String ensureVideoExtension(String filename) {
        String name = StringsKt.trim((CharSequence) filename).toString();
        if (StringsKt.endsWith(name, ".mp4", true) || StringsKt.endsWith(name, ".mp3", true) || StringsKt.endsWith(name, ".webm", true) || StringsKt.endsWith(name, ".mkv", true) || name.contains(".")) {
            return name;
        } else {
            return name + ".mp4";
        }
    }

    /**
     * Flushes and closes the stream before reading the file so every written byte is on disk. It
     * clears both fields first, so later cleanup cannot touch the file being saved, and saves
     * under the name fixed in startChunkedDownload.
     */
    private static final void finishChunkedDownloadImpl(WebAppInterface webAppInterface) {
        File finalFile = null;
        try {
            FileOutputStream stream;
            if ((stream = webAppInterface.chunkedStream) != null) {
                stream.flush();
            }

            if ((stream = webAppInterface.chunkedStream) != null) {
                stream.close();
            }

            webAppInterface.chunkedStream = null;
            finalFile = webAppInterface.chunkedTempFile;
            webAppInterface.chunkedTempFile = null;
            // A missing or zero-length file, for example when no chunk was written, is reported as
            // empty and deleted instead of being saved.
            if (finalFile != null && finalFile.exists() && finalFile.length() != 0L) {
                Log.d(webAppInterface.TAG, "finishChunkedDownload: " + finalFile.length() + " bytes → " + webAppInterface.chunkedFilename);
                webAppInterface.downloadManager.saveFileToGallery(finalFile, webAppInterface.chunkedFilename);
                finalFile.delete();
                Log.d(webAppInterface.TAG, "Temp file cleaned up");
            } else {
                webAppInterface.showToast("Error: archivo vacío");
                if (finalFile != null) {
                    finalFile.delete();
                    return;
                }
            }
        } catch (Exception exception) {
            Log.e(webAppInterface.TAG, "finishChunkedDownload failed", exception);
            webAppInterface.showToast("Error al guardar: " + exception.getMessage());
            // Cleanup handles a stream left open when flush or close threw. finalFile must still
            // be deleted here because its field was already cleared.
            webAppInterface.cleanupChunkedState();
            if (finalFile != null) {
                finalFile.delete();
            }
        }
    }

    private static final void requestStoragePermissionImpl(MainActivity activity) {
        activity.permissionHelper.requestPermissions();
    }

    private static final void showToastImpl(WebAppInterface webAppInterface, String message) {
        Toast.makeText(webAppInterface.context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns "failed" when the content isn't trusted or the session id doesn't match
     * SESSION_PATTERN. It returns "unknown" when no work exists under the tag, or when the lookup
     * throws or times out.
     */
    @JavascriptInterface
    public final String backgroundDownloadState(String sessionId) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Context appContext = this.context.getApplicationContext();
            if (DownloadPreparationWorker.SESSION_PATTERN.matches(sessionId)) {
                try {
                    WorkManager workManager = WorkManager.getInstance(appContext.getApplicationContext());
                    String tag = "cylenix-download-".concat(sessionId);
                    // Blocks the calling bridge thread for up to 2 seconds; a timeout lands in the
                    // catch and yields "unknown".
                    List<WorkInfo> workInfos = workManager.getWorkInfosByTag(tag).get(2L, TimeUnit.SECONDS);
                    // When several work entries share the tag, only the last one in the returned
                    // list is considered.
                    WorkInfo workInfo = workInfos.isEmpty() ? null : workInfos.get(workInfos.size() - 1);
                    if (workInfo != null) {
                        // Follows WorkInfo.State's declaration order: ENQUEUED, RUNNING and
                        // BLOCKED map to "preparing", SUCCEEDED to "download_started", and FAILED
                        // and CANCELLED to "failed".
                        switch (workInfo.getState().ordinal()) {
                            case 0:
                            case 1:
                                return "preparing";
                            case 2:
                                return "download_started";
                            case 3:
                            case 5:
                                return "failed";
                            case 4:
                                return "preparing";
                            default:
                                throw new NoWhenBranchMatchedException();
                        }
                    }
                } catch (Exception ignored) {
                }

                return "unknown";
            }
        }

        return "failed";
    }

    @JavascriptInterface
    public final boolean continueDirectDownload(String sessionId, String url, String platform, String resolution) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Context appContext = this.context.getApplicationContext();
            // Requires a URL of 12 to 2048 characters, a listed platform and resolution, and
            // resolution "360" when the platform is "youtube". For example, "youtube" with "720"
            // returns false without enqueuing.
            if (DownloadPreparationWorker.SESSION_PATTERN.matches(sessionId) && 12 <= url.length() && url.length() < 2049 && DownloadPreparationWorker.DIRECT_PLATFORMS.contains(platform) && DownloadPreparationWorker.VIDEO_RESOLUTIONS.contains(resolution) && (!platform.equals("youtube") || resolution.equals("360"))) {
                // The "direct" flag and the url, platform and resolution keys are what set this
                // input apart from continueDownload's two-key input.
                Pair[] pairs = new Pair[]{new Pair("session_id", sessionId), new Pair("started_at", System.currentTimeMillis()), new Pair("direct", Boolean.TRUE), new Pair("url", url), new Pair("platform", platform), new Pair("resolution", resolution)};
                Data.Builder builder = new Data.Builder();
                int i = 0;
                int len = 6;

                while (i < len) {
                    Pair pair = pairs[i++];
                    String key = (String) pair.getFirst();
                    // Values go in with their own types: started_at as a Long and direct as a
                    // Boolean.
                    builder.put(key, pair.getSecond());
                }

                // The result of DownloadScheduler.enqueueDownload is returned directly to the
                // page.
                return DownloadScheduler.enqueueDownload(appContext, sessionId, builder.build());
            }
        }

        return false;
    }

    @JavascriptInterface
    public final boolean continueDownload(String sessionId) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Context appContext = this.context.getApplicationContext();
            if (DownloadPreparationWorker.SESSION_PATTERN.matches(sessionId)) {
                Pair[] pairs = new Pair[]{new Pair("session_id", sessionId), new Pair("started_at", System.currentTimeMillis())};
                Data.Builder builder = new Data.Builder();
                int i = 0;
                int len = 2;

                while (i < len) {
                    Pair pair = pairs[i++];
                    String key = (String) pair.getFirst();
                    builder.put(key, pair.getSecond());
                }

                return DownloadScheduler.enqueueDownload(appContext, sessionId, builder.build());
            }
        }

        return false;
    }

    @JavascriptInterface
    public final boolean downloadLargeFile(String url, String filename) {
        // Only URLs whose host passes IoUtils.matchesHost against trustedHost are accepted, and
        // the filename is sanitized before it reaches the download manager.
        if ((Boolean) this.isTrustedContent.invoke() && IoUtils.matchesHost(url, this.trustedHost)) {
            GallerySaver manager = this.downloadManager;
            String safeName = IoUtils.sanitizeFileName(filename);
            // A returned id above zero counts as success, so zero or a negative id becomes false.
            return manager.enqueueDownload(url, safeName) > 0L;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public final void downloadVideo(String base64Data, String filename) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Log.d(this.TAG, "downloadVideo called - filename: " + filename + ", data length: " + base64Data.length());
            (new Thread(new TaskRunnable(base64Data, this, filename))).start();
        }
    }

    @JavascriptInterface
    public final void finishChunkedDownload() {
        if ((Boolean) this.isTrustedContent.invoke()) {
            // The thread is kept in finishThread so that startChunkedDownload can join it before
            // reusing the shared chunk fields.
            this.finishThread = new Thread(new ToastRunnable(this, 14, null));
            this.finishThread.start();
        }
    }

    @JavascriptInterface
    public final int getAndroidVersion() {
        // Untrusted content gets -1 instead of the SDK level.
        return (Boolean) this.isTrustedContent.invoke() ? Build.VERSION.SDK_INT : -1;
    }

    @JavascriptInterface
    public final boolean hasStoragePermission() {
        if ((Boolean) this.isTrustedContent.invoke()) {
            GallerySaver manager = this.downloadManager;
            int sdk = Build.VERSION.SDK_INT;
            // WRITE_EXTERNAL_STORAGE is checked only on API 23 through 28. Below 23 and from 29 up
            // the method returns true without a check, so SDK 30 yields true.
            if (sdk < Build.VERSION_CODES.M || sdk >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(manager.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    @JavascriptInterface
    public final String nativeDownloadProgress(String sessionId) {
        if (!(Boolean) this.isTrustedContent.invoke()) {
            return "{\"status\":\"failed\"}";
        } else {
            Context appContext = this.context.getApplicationContext();
            if (!DownloadPreparationWorker.SESSION_PATTERN.matches(sessionId)) {
                return "{\"status\":\"unknown\"}";
            } else {
                try {
                    WorkManager workManager = WorkManager.getInstance(appContext.getApplicationContext());
                    String tag = "cylenix-download-" + sessionId;
                    List<WorkInfo> workInfos = workManager.getWorkInfosByTag(tag).get(2L, TimeUnit.SECONDS);

                    WorkInfo workInfo = workInfos.isEmpty() ? null : workInfos.get(workInfos.size() - 1);
                    if (workInfo != null) {
                        // Only SUCCEEDED leads to real progress. Every other state, FAILED and
                        // CANCELLED included, is reported as "preparing", unlike
                        // backgroundDownloadState.
                        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                            Context appContext2 = appContext.getApplicationContext();
                            GallerySaver manager = new GallerySaver(appContext2);
                            Object downloadIdObj = workInfo.getOutputData().getKeyValueMap().get("download_id");
                            long downloadId = -1L;
                            // Output values come back as Object. A missing key or a non-Long value
                            // leaves downloadId at -1, which is passed on to getProgressJson.
                            if (downloadIdObj instanceof Long) {
                                downloadId = (Long) downloadIdObj;
                            }

                            return manager.getProgressJson(downloadId);
                        }

                        return "{\"status\":\"preparing\"}";
                    }
                } catch (Exception ignored) {
                }

                return "{\"status\":\"unknown\"}";
            }
        }
    }

    @JavascriptInterface
    public final void requestStoragePermission() {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Context context = this.context;
            Activity activity;
            // Only a MainActivity context can show the permission request; any other context makes
            // this call do nothing.
            if (context instanceof MainActivity) {
                activity = (MainActivity) context;
            } else {
                activity = null;
            }
            if (activity != null) {
                // Posted to the UI thread because bridge calls arrive off the main thread.
                activity.runOnUiThread(new AppInitRunnable((MainActivity) activity));
            }
        }

    }

    @JavascriptInterface
    public final void shareFile(String filePath) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            GallerySaver dm = this.downloadManager;
            Context context = dm.context;
            File file = new File(filePath);
            // A missing file is reported through the download manager's message and ends the call
            // before any URI is built.
            if (!file.exists()) {
                dm.showMessage("Archivo no encontrado para compartir");
                return;
            }

            try {
                // Get a safe URI using FileProvider
                Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);

                // Create share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(GallerySaver.getMimeType(file.getName()));
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Gives the receiving app temporary read access to the content URI; without it the
                // target could not open the file.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(shareIntent, "Compartir con:");
                // NEW_TASK is required because the context may not be an Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            } catch (Exception e) {
                android.util.Log.e("DownloadManager", "Error sharing file", e);
                dm.showMessage("Error al compartir: " + e.getMessage());
            }
        }
    }

    @JavascriptInterface
    public final void showToast(String message) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            (new Handler(Looper.getMainLooper())).post(new ToastRunnable(this, 8, message));
        }
    }

    @JavascriptInterface
    public final void startChunkedDownload(String filename, int totalChunks) throws FileNotFoundException, InterruptedException {
        if ((Boolean) this.isTrustedContent.invoke()) {
            Log.d(this.TAG, "startChunkedDownload: " + filename + " (" + totalChunks + " chunks)");
            if (this.finishThread != null) {
                this.finishThread.join();
            }
            this.cleanupChunkedState();
            // The output name is fixed here, so the finish step uses the name given at start.
            // totalChunks is only logged.
            this.chunkedFilename = this.ensureVideoExtension(IoUtils.sanitizeFileName(filename));
            // A millisecond timestamp in the cache directory gives each session its own temp file
            // name.
            File tempFile = new File(this.context.getCacheDir(), "lumenware_dl_" + System.currentTimeMillis() + ".tmp");
            this.chunkedTempFile = tempFile;
            // A failure to open the file propagates to the caller as FileNotFoundException,
            // leaving chunkedTempFile set but the stream null.
            this.chunkedStream = new FileOutputStream(tempFile);
            Log.d(this.TAG, "Temp file created: " + tempFile.getAbsolutePath());
        }

    }

    @JavascriptInterface
    public final void writeChunk(int index, String base64Chunk) {
        if ((Boolean) this.isTrustedContent.invoke()) {
            try {
                byte[] bytes = Base64.decode(base64Chunk, Base64.DEFAULT);
                FileOutputStream stream = this.chunkedStream;
                if (stream != null) {
                    stream.write(bytes);
                }

                // Logs progress only for indexes divisible by 50, so 0, 50 and 100 are logged but
                // 49 is not.
                if (index % 50 == 0) {
                    String logTag = this.TAG;
                    int length = bytes.length;
                    File tempFile = this.chunkedTempFile;
                    long fileSize = 0L;
                    if (tempFile != null) {
                        fileSize = tempFile.length();
                    }

                    Log.d(logTag, "writeChunk #" + index + ": " + length + " bytes (file so far: " + fileSize + ")");
                }
            } catch (Exception e) {
                Log.e(this.TAG, "writeChunk #" + index + " failed", e);
                this.showToast("Error al guardar: " + e.getMessage());
                // After a failed chunk the state is reset, so later chunks are dropped and
                // finishing reports an empty file until a new start.
                this.cleanupChunkedState();
            }

        }
    }
}
