/*
 * Stores downloaded media where the device gallery can see it, and wraps DownloadManager for
 * background downloads that can be polled for progress. Content arrives as a File or a ByteArray.
 * On API 29 (Q) and later it is inserted through MediaStore with IS_PENDING set until the write
 * completes. On older versions it is written to a public external directory and then passed to
 * MediaScannerConnection. The MIME type from getMimeType routes video, audio and other files to
 * Movies, Music or Downloads, and results are posted as toasts on the main thread.
 */
package app.download

import android.app.DownloadManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import util.IoUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Holds the Context used for system services, the content resolver and toasts. Callers choose
 * between the File and ByteArray entry points.
 */
class GallerySaver(@JvmField val context: Context) {

    val resolver: ContentResolver = context.contentResolver
    @JvmField val tag = "DownloadManager"

    // ── System DownloadManager ───────────────────────────────────────────────

    fun enqueueDownload(url: String, filename: String): Long {
        Log.d(tag, "downloadWithSystemManager - url: $url, filename: $filename")
        // Returns the DownloadManager id, or -1 on any failure; getProgressJson treats any id <= 0
        // as unknown.
        return try {
            // The directory depends on the filename extension, so a name without a dot counts as
            // mp4 and lands under Movies.
            val mime = getMimeType(filename)
            val isVideo = mime.startsWith("video/")
            val requestedDirType = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_DOWNLOADS
            val fileName = IoUtils.sanitizeFileName(filename)
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(fileName)
                setDescription("Descargando en segundo plano desde Nimbora")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(requestedDirType, "NimboraVideos/$fileName")
                setMimeType(mime)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = dm.enqueue(request)
            // Records the id as a boolean key in a private SharedPreferences file; apply() writes
            // to disk asynchronously.
            context.getSharedPreferences("cylenix_downloads", Context.MODE_PRIVATE)
                .edit().putBoolean(downloadId.toString(), true).apply()
            Log.d(tag, "Download enqueued with ID: $downloadId")
            showMessage("Descarga iniciada. Puedes minimizar la aplicación.")
            downloadId
        } catch (e: Exception) {
            Log.e(tag, "Error starting download", e)
            showMessage("Error al iniciar descarga: ${e.message}")
            -1L
        }
    }

    fun getProgressJson(downloadId: Long): String {
        // Builds the JSON by hand, so a -1 id from a failed enqueueDownload short-circuits to
        // unknown.
        if (downloadId <= 0) return """{"status":"unknown"}"""
        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return try {
            // use closes the cursor even on the early return inside it. An id that DownloadManager
            // no longer knows yields an empty cursor and unknown.
            dm.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                if (cursor == null || !cursor.moveToFirst()) return """{"status":"unknown"}"""
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Pending, running and paused statuses all map to downloading.
                val statusText = when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> "completed"
                    DownloadManager.STATUS_FAILED     -> "failed"
                    else                              -> "downloading"
                }
                val percent = when {
                    statusText == "completed" -> 100L
                    // Before success the value is capped at 99, so 100 appears only once the
                    // status is successful. For example, 750 of 1000 bytes gives 75, while 1000 of
                    // 1000 still running gives 99. A total of -1, meaning size not yet known,
                    // gives percent -1.
                    total > 0                 -> (downloaded * 100 / total).coerceIn(0L, 99L)
                    else                      -> -1L
                }
                """{"status":"$statusText","downloaded":$downloaded,"total":$total,"percent":$percent}"""
            }
        } catch (e: Exception) {
            Log.w(tag, "No se pudo consultar el progreso", e)
            """{"status":"unknown"}"""
        }
    }

    // ── Legacy gallery save (Android 9 and below) ────────────────────────────

    fun saveToLegacyGallery(sourceFile: File, filename: String, isVideo: Boolean, isAudio: Boolean) {
        // Used below API 29, where files go straight into getExternalStoragePublicDirectory.
        val dirType = when {
            isVideo -> Environment.DIRECTORY_MOVIES
            isAudio -> Environment.DIRECTORY_MUSIC
            else    -> Environment.DIRECTORY_DOWNLOADS
        }
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(dirType), "NimboraVideos")
        // The mkdirs result is ignored; if creation fails, the FileOutputStream below throws.
        if (!dir.exists()) dir.mkdirs()
        // FileOutputStream truncates, so an existing file with the same sanitized name is
        // overwritten.
        val outFile = File(dir, IoUtils.sanitizeFileName(filename))

        FileInputStream(sourceFile).use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
                output.flush()
            }
        }

        // scanFile indexes the file asynchronously, and the callback only logs the resulting
        // content URI.
        MediaScannerConnection.scanFile(
            context, arrayOf(outFile.absolutePath), arrayOf(getMimeType(filename))
        ) { path, uri -> Log.d(tag, "MediaScanner indexed: $path -> $uri") }

        showMessage("✓ Video guardado en Galería")
    }

    // ── File → Gallery ───────────────────────────────────────────────────────

    fun saveFileToGallery(sourceFile: File, filename: String) {
        Log.d(tag, "saveFileToGallery - filename: $filename, size: ${sourceFile.length()} bytes")
        val mime = getMimeType(filename)
        val isVideo = mime.startsWith("video/")
        val isAudio = mime.startsWith("audio/")
        // Every exception from either path is caught here and reported as a toast, so callers
        // never see the failure.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveViaMediaStore(sourceFile, filename, mime, isVideo, isAudio)
            } else {
                saveToLegacyGallery(sourceFile, filename, isVideo, isAudio)
            }
        } catch (e: Exception) {
            Log.e(tag, "Error saving file to gallery", e)
            showMessage("Error al guardar: ${e.message}")
        }
    }

    /**
     * Inserting with IS_PENDING=1 hides the row from other apps while bytes are copied. Setting
     * IS_PENDING back to 0 afterwards publishes the finished file.
     */
    fun saveViaMediaStore(sourceFile: File, filename: String, mime: String, isVideo: Boolean, isAudio: Boolean) {
        val (collection, relativePath) = mediaTarget(isVideo, isAudio)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, IoUtils.sanitizeFileName(filename))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses the row, which becomes an IOException for
        // saveFileToGallery to report.
        val uri = resolver.insert(collection, values)
            ?: throw IOException("No se pudo crear entrada en MediaStore")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                FileInputStream(sourceFile).use { input -> input.copyTo(out) }
                out.flush()
            } ?: throw IOException("No se pudo abrir stream de escritura")
            ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                .also { resolver.update(uri, it, null, null) }
            Log.d(tag, "Saved file via MediaStore: $uri (${sourceFile.length()} bytes)")
            notifySaved(filename)
        } catch (e: Exception) {
            // On any failure after the insert, the pending row is deleted so no empty entry stays
            // behind. The exception is then rethrown.
            resolver.delete(uri, null, null)
            throw e
        }
    }

    // ── Bytes → Gallery ──────────────────────────────────────────────────────

    fun saveBytesToGallery(data: ByteArray, filename: String) {
        Log.d(tag, "saveToGallery called - filename: $filename, size: ${data.size} bytes")
        val mime = getMimeType(filename)
        val isVideo = mime.startsWith("video/")
        val isAudio = mime.startsWith("audio/")
        Log.d(tag, "MIME type: $mime, isVideo: $isVideo, isAudio: $isAudio")
        // Mirrors saveFileToGallery for in-memory data: the same version split and the same
        // catch-all toast.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d(tag, "Using MediaStore API (Android 10+)")
                writeBytesViaMediaStore(data, filename, mime, isVideo, isAudio)
            } else {
                Log.d(tag, "Using legacy storage (Android 9-)")
                writeLegacyFile(data, filename, isVideo, isAudio)
            }
        } catch (e: Exception) {
            Log.e(tag, "Error saving file", e)
            showMessage("Error al guardar: ${e.message}")
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    fun writeLegacyFile(data: ByteArray, filename: String, isVideo: Boolean, isAudio: Boolean) {
        val dirType = when {
            isVideo -> Environment.DIRECTORY_MOVIES
            isAudio -> Environment.DIRECTORY_MUSIC
            else    -> Environment.DIRECTORY_DOWNLOADS
        }
        @Suppress("DEPRECATION")
        val dir = File(Environment.getExternalStoragePublicDirectory(dirType), "NimboraVideos")
        val exists = dir.exists()
        // mkdirs is called only inside the log argument, so the directory is created as a side
        // effect of building this message.
        if (!exists) Log.d(tag, "Directory created: ${dir.mkdirs()} - ${dir.absolutePath}")
        val outFile = File(dir, IoUtils.sanitizeFileName(filename))
        Log.d(tag, "Saving to: ${outFile.absolutePath}")
        FileOutputStream(outFile).use { stream ->
            stream.write(data)
            stream.flush()
        }
        Log.d(tag, "File saved, scanning...")
        MediaScannerConnection.scanFile(
            context, arrayOf(outFile.absolutePath), arrayOf(getMimeType(filename))
        ) { path, uri -> Log.d(tag, "File scanned: $path -> $uri") }
    }

    /**
     * Follows the same pending, write, publish sequence as saveViaMediaStore. It also sets
     * DATE_ADDED and DATE_MODIFIED in seconds (currentTimeMillis / 1000).
     */
    fun writeBytesViaMediaStore(data: ByteArray, filename: String, mime: String, isVideo: Boolean, isAudio: Boolean) {
        val (collection, relativePath) = mediaTarget(isVideo, isAudio)
        Log.d(tag, "MediaStore collection: $collection, path: $relativePath")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, IoUtils.sanitizeFileName(filename))
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        val uri = resolver.insert(collection, values) ?: run {
            Log.e(tag, "Failed to create MediaStore entry")
            throw IOException("No se pudo crear entrada en MediaStore")
        }
        Log.d(tag, "Created MediaStore URI: $uri")
        try {
            resolver.openOutputStream(uri)?.use { stream ->
                stream.write(data)
                stream.flush()
                Log.d(tag, "Data written successfully: ${data.size} bytes")
            } ?: throw IOException("No se pudo abrir stream de escritura")
            // Reusing values after clear leaves only IS_PENDING=0, so the update changes that
            // column alone.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            Log.d(tag, "MediaStore entry updated: ${resolver.update(uri, values, null, null)} rows")
            notifySaved(filename)
        } catch (e: Exception) {
            Log.e(tag, "Error writing file, deleting entry", e)
            resolver.delete(uri, null, null)
            throw e
        }
    }

    // MediaStore collection and relative path for the given media kind
    private fun mediaTarget(isVideo: Boolean, isAudio: Boolean): Pair<Uri, String> = when {
        // Video wins when both flags are set; isVideo=false with isAudio=true gives the Audio
        // collection under Music. MediaStore.Downloads exists only from API 29, which the callers'
        // Q checks guarantee.
        isVideo -> Pair(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/NimboraVideos")
        isAudio -> Pair(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC + "/NimboraVideos")
        else    -> Pair(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS + "/NimboraVideos")
    }

    fun notifySaved(filename: String) = showMessage("✓ Video guardado en Galería: $filename")

    fun showMessage(message: String) {
        // Toasts need a looper thread, and posting to a main-looper Handler lets showMessage be
        // called from any thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        @JvmStatic
        fun getMimeType(filename: String): String {
            // "clip.WEBM" gives "webm" and video/webm. A name with no dot uses the "mp4" default,
            // and an extension MimeTypeMap doesn't know, such as "a.xyz", also ends as video/mp4.
            val ext = filename.substringAfterLast('.', "mp4").lowercase(Locale.ROOT)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "video/mp4"
        }
    }
}
