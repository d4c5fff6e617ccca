/*
 * Saves downloaded media into shared storage so it shows up in gallery apps, either from an
 * in-memory byte array or by copying an existing file; it can also hand a URL to the system
 * download service or share a file through a FileProvider. Each save method derives a MIME type
 * from the filename. It sorts the file as video, audio or other, then takes one of two paths. On
 * Android 10 and later it inserts a MediaStore row. On older versions it writes into a public
 * directory and then runs a media scan. Save results reach the user only as toasts, never as
 * return values or exceptions.
 */
package pe.cylenix.downloader

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException

/**
 * Manager para descargar y guardar videos en la galería
 */
class DownloadManager(private val context: Context) {
    
    /**
     * Used by the MediaStore paths to insert, write, publish and delete entries.
     */
    private val contentResolver: ContentResolver = context.contentResolver
    private val TAG = "DownloadManager"
    
    /**
     * Guarda un video descargado en la galería
     */
    fun saveToGallery(data: ByteArray, filename: String) {
        Log.d(TAG, "saveToGallery called - filename: $filename, size: ${data.size} bytes")
        
        // The MIME type picks both the target collection and folder. A name with no extension
        // falls back to mp4 through getMimeType, so "clip" is saved as video/mp4.
        val mimeType = getMimeType(filename)
        val isVideo = mimeType.startsWith("video/")
        val isAudio = mimeType.startsWith("audio/")
        
        Log.d(TAG, "MIME type: $mimeType, isVideo: $isVideo, isAudio: $isAudio")
        
        // Every exception from either path ends here as a toast, including one rethrown after a
        // MediaStore row was deleted, so this method never throws.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ usa MediaStore API
                Log.d(TAG, "Using MediaStore API (Android 10+)")
                saveWithMediaStore(data, filename, mimeType, isVideo, isAudio)
            } else {
                // Android 9 e inferior usa almacenamiento externo directo
                Log.d(TAG, "Using legacy storage (Android 9-)")
                saveToExternalStorage(data, filename, isVideo, isAudio)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving file", e)
            showToast("Error al guardar: ${e.message}")
        }
    }
    
    /**
     * Creates a pending MediaStore row, writes the bytes into it, then clears IS_PENDING to
     * publish it. If anything fails after the insert, the row is deleted so no empty or
     * half-written entry remains.
     */
    private fun saveWithMediaStore(data: ByteArray, filename: String, mimeType: String, isVideo: Boolean, isAudio: Boolean) {
        // For example, video/mp4 goes to the Video collection, audio/mpeg to Audio, and image/jpeg
        // or any other type to Downloads.
        val collection = when {
            isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            isAudio -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        
        val relativePath = when {
            isVideo -> Environment.DIRECTORY_MOVIES + "/CylenixVideos"
            isAudio -> Environment.DIRECTORY_MUSIC + "/CylenixVideos"
            else -> Environment.DIRECTORY_DOWNLOADS + "/CylenixVideos"
        }
        
        Log.d(TAG, "MediaStore collection: $collection, path: $relativePath")
        
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // While IS_PENDING is 1, other apps do not see the item, so a gallery cannot show a
            // partly written file.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            // MediaStore dates are stored in seconds, hence the division of the millisecond clock
            // by 1000.
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000)
        }
        
        // insert returns null when the provider cannot create the row. It is turned into an
        // IOException so that saveToGallery reports it.
        val uri = contentResolver.insert(collection, values)
        if (uri == null) {
            Log.e(TAG, "Failed to create MediaStore entry")
            throw IOException("No se pudo crear entrada en MediaStore")
        }
        
        Log.d(TAG, "Created MediaStore URI: $uri")
        
        try {
            // openOutputStream can return null. The elvis throw sends that case to the catch
            // below, which removes the empty row.
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                outputStream.write(data)
                outputStream.flush()
                Log.d(TAG, "Data written successfully: ${data.size} bytes")
            } ?: throw IOException("No se pudo abrir stream de escritura")
            
            // values is reused for the update, so it is cleared first. Only IS_PENDING = 0 is
            // sent, and the name, type and path columns are not rewritten.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            val updated = contentResolver.update(uri, values, null, null)
            Log.d(TAG, "MediaStore entry updated: $updated rows")
            
            showSuccessNotification(filename, uri)
        } catch (e: Exception) {
            Log.e(TAG, "Error writing file, deleting entry", e)
            // The pending row is removed before rethrowing, and the caller's catch then shows the
            // error toast.
            contentResolver.delete(uri, null, null)
            throw e
        }
    }
    
    /**
     * Writes straight into a public external directory. On Android 6 to 9 this needs the
     * WRITE_EXTERNAL_STORAGE grant that hasRequiredPermissions checks.
     */
    private fun saveToExternalStorage(data: ByteArray, filename: String, isVideo: Boolean, isAudio: Boolean) {
        val dirType = when {
            isVideo -> Environment.DIRECTORY_MOVIES
            isAudio -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        
        val directory = File(
            Environment.getExternalStoragePublicDirectory(dirType),
            "CylenixVideos"
        )
        
        if (!directory.exists()) {
            // The mkdirs result is only logged. If the folder still does not exist, the write
            // below throws and saveToGallery reports it.
            val created = directory.mkdirs()
            Log.d(TAG, "Directory created: $created - ${directory.absolutePath}")
        }
        
        // filename is used as given, so an existing file with the same name in this folder is
        // overwritten.
        val file = File(directory, filename)
        Log.d(TAG, "Saving to: ${file.absolutePath}")
        
        file.outputStream().use { outputStream ->
            outputStream.write(data)
            outputStream.flush()
        }
        
        Log.d(TAG, "File saved, scanning...")
        
        // The scan registers the file so gallery apps see it. Its callback runs asynchronously
        // after this method has returned, so the success toast comes later than the write.
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf(getMimeType(filename))
        ) { scannedPath, uri ->
            Log.d(TAG, "MediaScanner completed - path: $scannedPath, uri: $uri")
            val finalUri = uri ?: Uri.fromFile(file)
            showSuccessNotification(filename, finalUri)
        }
    }
    
    /**
     * Guarda un archivo desde File directamente a la galería
     */
    fun saveFileToGallery(sourceFile: File, filename: String) {
        Log.d(TAG, "saveFileToGallery - filename: $filename, size: ${sourceFile.length()} bytes")
        
        // Same classification as saveToGallery, so both entry points put a given filename in the
        // same collection and folder.
        val mimeType = getMimeType(filename)
        val isVideo = mimeType.startsWith("video/")
        val isAudio = mimeType.startsWith("audio/")
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ usa MediaStore API
                saveFileWithMediaStore(sourceFile, filename, mimeType, isVideo, isAudio)
            } else {
                // Android 9 e inferior
                saveFileToExternalStorage(sourceFile, filename, isVideo, isAudio)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error saving file to gallery", e)
            showToast("Error al guardar: ${e.message}")
        }
    }
    
    /**
     * Follows the same insert-pending, write, publish, delete-on-failure order as
     * saveWithMediaStore. It streams from sourceFile in 8192-byte chunks, so the whole file is
     * never held in memory.
     */
    private fun saveFileWithMediaStore(sourceFile: File, filename: String, mimeType: String, isVideo: Boolean, isAudio: Boolean) {
        val collection = when {
            isVideo -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            isAudio -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        
        val relativePath = when {
            isVideo -> Environment.DIRECTORY_MOVIES + "/CylenixVideos"
            isAudio -> Environment.DIRECTORY_MUSIC + "/CylenixVideos"
            else -> Environment.DIRECTORY_DOWNLOADS + "/CylenixVideos"
        }
        
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        
        // A null insert result becomes an IOException before any stream is opened, so there is no
        // row to clean up in that case.
        val uri = contentResolver.insert(collection, values)
            ?: throw IOException("No se pudo crear entrada en MediaStore")
        
        try {
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(outputStream, bufferSize = 8192)
                }
                outputStream.flush()
            } ?: throw IOException("No se pudo abrir stream de escritura")
            
            // A fresh ContentValues holding only IS_PENDING = 0 publishes the row without
            // resending the other columns.
            val update = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            contentResolver.update(uri, update, null, null)
            Log.d(TAG, "Saved file via MediaStore: $uri (${sourceFile.length()} bytes)")
            showSuccessNotification(filename, uri)
        } catch (e: Exception) {
            // Deletes the pending row on any copy or update failure, then rethrows to
            // saveFileToGallery.
            contentResolver.delete(uri, null, null)
            throw e
        }
    }
    
    private fun saveFileToExternalStorage(sourceFile: File, filename: String, isVideo: Boolean, isAudio: Boolean) {
        val dirType = when {
            isVideo -> Environment.DIRECTORY_MOVIES
            isAudio -> Environment.DIRECTORY_MUSIC
            else -> Environment.DIRECTORY_DOWNLOADS
        }
        
        val directory = File(
            Environment.getExternalStoragePublicDirectory(dirType),
            "CylenixVideos"
        )
        
        if (!directory.exists()) {
            directory.mkdirs()
        }
        
        // filename is used as given, so an existing destination file of that name is replaced.
        val destFile = File(directory, filename)
        sourceFile.inputStream().use { input ->
            destFile.outputStream().use { output ->
                input.copyTo(output, bufferSize = 8192)
                output.flush()
            }
        }
        
        MediaScannerConnection.scanFile(
            context,
            arrayOf(destFile.absolutePath),
            arrayOf(getMimeType(filename))
        ) { path, uri ->
            Log.d(TAG, "MediaScanner completed: $path -> $uri")
            showSuccessNotification(filename, uri ?: Uri.fromFile(destFile))
        }
        
        // This toast is posted right away, before the asynchronous scan callback above posts its
        // own success toast.
        showToast("✓ Video guardado en Galería")
    }
    
    /**
     * Descarga usando el DownloadManager del sistema
     */
    fun downloadWithSystemManager(url: String, filename: String): Boolean {
        // Returns true as soon as the request is queued, not when the download finishes. It
        // returns false only if building or enqueuing the request throws.
        Log.d(TAG, "downloadWithSystemManager - url: $url, filename: $filename")
        
        return try {
            val mimeType = getMimeType(filename)
            val isVideo = mimeType.startsWith("video/")
            
            // Only video types go to Movies. Audio and every other type go to Downloads, unlike
            // the save methods, which also separate Music.
            val downloadDirectory = when {
                isVideo -> Environment.DIRECTORY_MOVIES
                else -> Environment.DIRECTORY_DOWNLOADS
            }
            
            // DownloadManager.Request throws IllegalArgumentException for URLs that are not http
            // or https. That case lands in the catch below and returns false.
            val request = android.app.DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(filename)
                setDescription("Descargando en segundo plano desde Cylenix")
                // Keeps the system notification visible while downloading and after completion.
                setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The system service writes the file itself, in a CylenixVideos subfolder of the
                // public directory; filename is used as given.
                setDestinationInExternalPublicDir(
                    downloadDirectory,
                    "CylenixVideos/$filename"
                )
                setMimeType(mimeType)
                // Lets the download run over metered and roaming networks instead of waiting for
                // another connection.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
            // The returned ID is only logged; this class does not query progress or completion.
            val downloadId = downloadManager.enqueue(request)
            Log.d(TAG, "Download enqueued with ID: $downloadId")
            
            showToast("Descarga iniciada. Puedes minimizar la aplicación.")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error starting download", e)
            showToast("Error al iniciar descarga: ${e.message}")
            false
        }
    }
    
    /**
     * Comparte un archivo con otras aplicaciones
     */
    fun shareFile(filePath: String) {
        val file = File(filePath)
        
        // A missing file gets a toast and an early return, before any URI is built.
        if (!file.exists()) {
            showToast("Archivo no encontrado para compartir")
            return
        }
        
        try {
            // The authority must match a FileProvider declared by the app. getUriForFile throws
            // when the file lies outside that provider's configured paths, and that case is caught
            // below.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = getMimeType(file.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            val chooser = Intent.createChooser(shareIntent, "Compartir con:")
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context without NEW_TASK throws.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            android.util.Log.e("DownloadManager", "Error sharing file", e)
            showToast("Error al compartir: ${e.message}")
        }
    }
    
    /**
     * Obtiene el MIME type basado en la extensión del archivo
     */
    private fun getMimeType(filename: String): String {
        // Examples: "Video.MP4" gives "mp4", "clip" gives "mp4", "a.tar.gz" gives "gz", and
        // "name." gives an empty extension, which falls through to video/mp4.
        val extension = filename.substringAfterLast('.', "mp4").lowercase()
        
        // Usar MimeTypeMap del sistema; video/mp4 si la extensión no es conocida
        val systemMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (systemMimeType != null) {
            return systemMimeType
        }
        
        return "video/mp4"
    }
    
    /**
     * Muestra notificación de éxito
     */
    private fun showSuccessNotification(filename: String, uri: Uri) {
        showToast("✓ Video guardado en Galería: $filename")
    }
    
    /**
     * Muestra toast en el hilo principal
     */
    private fun showToast(msg: String) {
        // Posting to the main looper lets background threads and scan callbacks show toasts; a
        // Toast needs a thread with a Looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Verifica si la app tiene permisos necesarios
     */
    fun hasRequiredPermissions(): Boolean {
        return when {
            // Matches API 23 through 28 inclusive, the only range where a runtime storage grant is
            // checked.
            Build.VERSION.SDK_INT in Build.VERSION_CODES.M until Build.VERSION_CODES.Q -> {
                // Android 6-9 necesitan WRITE_EXTERNAL_STORAGE
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED
            }
            else -> {
                // Android 10+ usa MediaStore; antes de Android 6 los permisos se conceden al instalar
                true
            }
        }
    }
}
