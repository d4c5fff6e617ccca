/*
 * Routes each WebView download request by URL type, and does nothing unless the activity reports
 * onAppPage. Blob URLs are read inside the page by evaluated JavaScript, which calls back into the
 * interface object the page exposes. It prefers the startChunkedDownload, writeChunk,
 * finishChunkedDownload call order and falls back to a single data-URL downloadVideo call. Other
 * URLs must pass isSafeHttpUrl before a DownloadManager request is enqueued that carries the
 * WebView's cookies and user agent. Outcomes reach the user through activity.showMessage.
 */
package app.download

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import pe.cylenix.downloader.MainActivity
import util.IoUtils
import java.net.URI

// Handles downloads started in the WebView: blob: URLs are re-fetched by injected script and
// handed to the Android interface; other URLs go to the system DownloadManager if they are HTTPS.

class DownloadStartListener(
    val activity: MainActivity,
) : DownloadListener {

    /**
     * Branch order matters: blob: is tested first because a blob URL has no https scheme and would
     * otherwise fall through to the blocked branch.
     */
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        // Downloads started from any other page are dropped silently, with no message shown.
        if (!activity.onAppPage) return

        if (url!!.startsWith("blob:")) {
            handleBlobDownload(url, mimetype!!)
        } else if (url.isSafeHttpUrl()) {
            descargarArchivo(url, userAgent!!, contentDisposition!!, mimetype!!)
        } else {
            // Everything else ends here, for example http: or data: URLs.
            activity.showMessage("Descarga bloqueada: se requiere HTTPS")
        }
    }

    // Accepts only non-blank https URLs with a host and without user info
    private fun String.isSafeHttpUrl(): Boolean {
        if (isBlank()) return false
        return try {
            val uri = URI(this)
            val host = uri.host
            // A relative URI has a null scheme, and Kotlin's nullable equals returns false for it
            // instead of throwing.
            uri.scheme.equals("https", ignoreCase = true) &&
                host != null && !host.isBlank() &&
                uri.userInfo == null
        } catch (e: Exception) {
            false
        }
    }

    private fun handleBlobDownload(url: String, mimetype: String) {
        Log.d(activity.logTag, "handleBlobDownload called - mimetype: $mimetype")
        // The first substring match wins: "audio/mpeg" hits "mpeg" and gives mp3, "audio/mp4" hits
        // "mp4" first and gives mp4, and "audio/ogg" gives m4a. Anything unmatched defaults to
        // mp4.
        val extension = when {
            mimetype.contains("mp4") -> "mp4"
            mimetype.contains("webm") -> "webm"
            mimetype.contains("mp3") || mimetype.contains("mpeg") -> "mp3"
            mimetype.contains("audio") -> "m4a"
            else -> "mp4"
        }
        // The blob exists only in the page's context, so the script fetches it there and names it
        // with a Date.now() timestamp plus the chosen extension. Chunks are 384*1024 = 393216
        // bytes, so a 1,000,000-byte blob gives ceil(2.54) = 3 writeChunk calls. Each call carries
        // its index and the slice as base64.
        val jsCode = """
            (async function() {
                try {
                    console.log('Fetching blob: $url');
                    const response = await fetch('$url');
                    const blob = await response.blob();
                    const filename = 'nimbora_' + Date.now() + '.$extension';
                    console.log('Blob size: ' + blob.size + ', filename: ' + filename);

                    const iface = window.AndroidInterface || window.Android;
                    if (!iface) { console.error('No Android interface'); return; }

                    if (iface.startChunkedDownload) {
                        const CHUNK = 384 * 1024;
                        const total = Math.ceil(blob.size / CHUNK);
                        iface.startChunkedDownload(filename, total);
                        for (let i = 0; i < total; i++) {
                            const slice = blob.slice(i * CHUNK, (i + 1) * CHUNK);
                            const buf = await slice.arrayBuffer();
                            const bytes = new Uint8Array(buf);
                            let binary = '';
                            for (let j = 0; j < bytes.length; j++) binary += String.fromCharCode(bytes[j]);
                            iface.writeChunk(i, btoa(binary));
                        }
                        iface.finishChunkedDownload();
                    } else if (iface.downloadVideo) {
                        const reader = new FileReader();
                        reader.onloadend = function() {
                            iface.downloadVideo(reader.result, filename);
                        };
                        reader.readAsDataURL(blob);
                    }
                } catch (e) {
                    console.error('Blob download error:', e);
                }
            })();
        """.trimIndent()
        // evaluateJavascript returns immediately, and the callback only logs the async function's
        // immediate result, not whether the transfer finished.
        activity.webView.evaluateJavascript(jsCode) { result ->
            Log.d(activity.logTag, "Blob download script result: $result")
        }
    }

    /**
     * Replays the WebView session for DownloadManager by sending the same cookies and user agent.
     * Video MIME types are saved under Movies and all others under Downloads, each in the same
     * fixed subfolder.
     */
    private fun descargarArchivo(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
    ) {
        try {
            // guessFileName uses Content-Disposition, then the URL path, and picks an extension
            // from the MIME type. The result goes through IoUtils.sanitizeFileName before it
            // becomes a path segment.
            val rawFileName = URLUtil.guessFileName(url, contentDisposition, mimetype)
            val fileName = IoUtils.sanitizeFileName(rawFileName)
            Log.d(activity.logTag, "descargarArchivo - fileName: $fileName, mimetype: $mimetype")

            val requestedDirType = if (mimetype.startsWith("video/")) Environment.DIRECTORY_MOVIES
                                   else Environment.DIRECTORY_DOWNLOADS
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                val cookies = CookieManager.getInstance().getCookie(url)
                // getCookie returns null when nothing is stored for the URL, so the header is
                // added only when cookies exist.
                if (cookies != null) addRequestHeader("Cookie", cookies)
                addRequestHeader("User-Agent", userAgent)
                setTitle(fileName)
                setDescription("Descargando de Nimbora")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(requestedDirType, "NimboraVideos/$fileName")
                setMimeType(mimetype)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = dm.enqueue(request)
            Log.d(activity.logTag, "Download enqueued with ID: $downloadId")
            activity.showMessage("Descargando: $fileName")
        } catch (e: Exception) {
            // Any failure, including enqueue rejecting the destination, is shown to the user with
            // the exception message and is not propagated.
            Log.e(activity.logTag, "Error in descargarArchivo", e)
            activity.showMessage("Error: ${e.message}")
        }
    }
}
