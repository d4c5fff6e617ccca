/*
 * Runs one of three actions chosen by mode: 0 shows a failure toast, 1 checks for a newer release
 * over HTTP, and any other value shows a downloading toast. The check reads a JSON release object
 * and compares its versionCode with the installed one. It also validates the advertised hash and
 * size. Only if all of these pass does it post an UpdatePromptTask in prompt mode to the UI
 * thread. The toast modes must run on the UI thread, while mode 1 blocks on network I/O.
 */
package app.download

import android.os.Build
import android.util.Log
import android.widget.Toast
import app.update.DownloadTask
import org.json.JSONObject
import pe.cylenix.downloader.MainActivity
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

/**
 * Tarea que muestra avisos de actualización o consulta si hay una versión nueva, según el modo.
 */
class UpdateCheckTask(updateChecker: DownloadTask, mode: Int) : Runnable {
    val updater: DownloadTask = updateChecker
    val mode: Int = mode

    /**
     * Modo 0: aviso de error; modo 1: comprobación; otro: aviso de descarga.
     */
    override fun run() {
        if (this.mode == 0) {
            Toast.makeText(
                this.updater.activity as MainActivity,
                "No se pudo verificar la actualización.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        if (this.mode == 1) {
            checkForUpdate()
        } else {
            Toast.makeText(
                this.updater.activity as MainActivity,
                "Descargando actualización...",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * No failure here reaches the user. A non-200 status returns early and exceptions are only
     * logged, so in either case no prompt appears.
     */
    private fun checkForUpdate() {
        val activity = this.updater.activity as MainActivity
        try {
            val connection = URL("https://updates.example/app-update").openConnection() as HttpURLConnection
            val release = try {
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                // The early return still runs the finally block, so the connection is
                // disconnected.
                if (connection.responseCode != 200) {
                    return
                }
                val reader = BufferedReader(
                    InputStreamReader(connection.inputStream, Charsets.UTF_8),
                    DEFAULT_BUFFER_SIZE
                )
                val jsonResponse = reader.use { it.readText() }
                JSONObject(jsonResponse)
            } finally {
                connection.disconnect()
            }
            val latestVersionCode = release.optInt("versionCode")
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode exists only from API 28. Older devices fall back to the int
            // versionCode, widened so that both values compare as Long.
            val currentVersionCode =
                if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()

            // For example, latest 42 against installed 41 passes this test. downloadUrl must also
            // be exactly "/apk"; any other value, including a missing one, skips the prompt.
            if (latestVersionCode > currentVersionCode && release.optString("downloadUrl") == "/apk") {
                val sha256 = release.optString("sha256")
                val pattern: Pattern = Pattern.compile("[a-f0-9]{64}")
                // The hash must be exactly 64 lowercase hex characters. sizeBytes must lie in
                // 1024..157286400 inclusive, and a missing size reads as 0 and fails.
                if (pattern.matcher(sha256).matches() &&
                    release.optLong("sizeBytes") in 1024..157286400
                ) {
                    activity.runOnUiThread(
                        UpdatePromptTask(this.updater, release, 0)
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("AppUpdater", "No se pudo consultar la actualización", e)
        }
    }
}
