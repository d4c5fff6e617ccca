/*
 * Handles the two steps that follow once a check finds a newer release. Mode 0 shows a
 * confirmation dialog whose positive button goes to a DownloadClickListener; any other mode
 * downloads the APK into the cache directory. The download streams through a SHA-256 digest while
 * counting bytes. It rejects the file unless the status, length and hash all match the release
 * object, and only then calls installApk. Any failure deletes the file, logs, and posts the error
 * toast through UpdateCheckTask mode 0. inProgress on the shared updater is cleared on every exit.
 */
package app.download

import android.app.Activity
import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.ui.ToastRunnable
import app.update.DownloadTask
import org.json.JSONObject
import pe.cylenix.downloader.MainActivity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Muestra el aviso de actualización disponible o descarga el APK, según el modo.
 */
class UpdatePromptTask(
    updateChecker: DownloadTask,
    val release: JSONObject,
    val mode: Int
) : Runnable {
    val updater: DownloadTask = updateChecker

    override fun run() {
        // Download mode does blocking network and file I/O, so it must not run on the UI thread,
        // while prompt mode needs the UI thread.
        if (this.mode == 0) {
            showPrompt()
        } else {
            download()
        }
    }

    /**
     * Muestra el diálogo de actualización disponible.
     */
    private fun showPrompt() {
        val activity: Activity = this.updater.activity as MainActivity
        // A dialog cannot be attached to a finishing or destroyed activity, so in that case the
        // prompt is silently dropped.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Actualización disponible")
        builder.setMessage("Versión ${release.optString("versionName")} disponible. ¿Descargarla e instalarla?")
        builder.setNegativeButton("Más tarde", null)

        val listener = DownloadClickListener(this.updater, this.release)
        builder.setPositiveButton("Actualizar", listener)

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Descarga el APK verificando SHA-256 y tamaño exactamente antes de instalar.
     */
    private fun download() {
        val activity: Activity = this.updater.activity as MainActivity
        val apk = File(activity.cacheDir, "app-update.apk")
        try {
            var url = URL("https://updates.example/apk")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                val responseCode = connection.responseCode
                // contentLengthLong is -1 when the server sends no length, so such a response is
                // rejected before any byte is written.
                if (responseCode != 200 ||
                    connection.contentLengthLong != this.release.optLong("sizeBytes")
                ) {
                    throw IllegalStateException("El instalador publicado no coincide con la versión anunciada.")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded: Long = 0

                connection.inputStream.use { input ->
                    FileOutputStream(apk).use { output ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val readCount = input.read(buffer)
                            if (readCount < 0) {
                                break
                            }
                            downloaded += readCount.toLong()
                            // Aborts as soon as the running total passes sizeBytes. For example,
                            // with 2048 expected, chunks of 1500 and then 1000 throw on the second
                            // chunk before it is hashed or written.
                            if (downloaded > this.release.optLong("sizeBytes")) {
                                throw IllegalStateException("Tamaño de APK inválido.")
                            }
                            digest.update(buffer, 0, readCount)
                            output.write(buffer, 0, readCount)
                        }
                    }
                }

                val digestBytes = digest.digest()
                val hexString = digestBytes.joinToString("", transform = HexByteFormatter.HEX_FORMATTER as (Byte) -> CharSequence)
                // This check catches a stream that ended short as well as a hash mismatch. The
                // per-chunk check above only catches overruns.
                if (downloaded != this.release.optLong("sizeBytes") ||
                    hexString != this.release.optString("sha256")
                ) {
                    throw IllegalStateException("La verificación de la descarga falló.")
                }
            } finally {
                connection.disconnect()
            }
            // Reached only after the connection is closed and the file has passed every check.
            this.updater.installApk(apk, this.release.optInt("versionCode"))
            activity.runOnUiThread(ToastRunnable(this.updater, 5, apk))
        } catch (e: Exception) {
            // Removes any partial or unverified file left in the cache.
            apk.delete()
            Log.e("AppUpdater", "Actualización rechazada", e)
            activity.runOnUiThread(UpdateCheckTask(this.updater, 0))
        } finally {
            this.updater.inProgress = false
        }
    }
}
