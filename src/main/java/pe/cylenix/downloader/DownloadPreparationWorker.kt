/*
 * Runs a background job that turns a session into a queued video download. It first validates its
 * input, then may try a direct download on the first attempt and otherwise asks the server to
 * prepare the file. After that it polls the progress endpoint until the file is ready, the session
 * fails, or a time limit is hit. The downloadId field is the state the steps share: the direct
 * path and the poll handler write it, and doWork returns it as output data.
 */
package pe.cylenix.downloader

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import text.SessionIdPattern
import util.IoUtils
import app.download.DownloadState
import app.download.GallerySaver
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

public class DownloadPreparationWorker
    public constructor(
        appContext: Context,
        params: WorkerParameters,
    ) : Worker(appContext, params) {
        /**
         * Consulta /progress-poll/<sessionId> una vez. En "done" intenta encolar la
         * descarga, guarda el downloadId y devuelve DOWNLOAD_STARTED; en "error"/"unknown"
         * devuelve FAILED y en cualquier otro caso WAITING.
         */
        private fun pollStatus(sessionId: String): DownloadState {
            // Any exception is turned into WAITING, including one from parsing a malformed JSON
            // body. That keeps the loop polling until one of doWork's time limits ends it.
            return try {
                val url = URL("$BASE_URL/progress-poll/$sessionId")
                val conn = url.openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "GET"
                    conn.connectTimeout = 15000
                    conn.readTimeout = 20000
                    conn.setRequestProperty("Accept", "application/json")
                    conn.setRequestProperty("User-Agent", "MediaClient/2.2")
                    if (conn.responseCode != 200) return DownloadState.WAITING // transitorio

                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // This call may enqueue the download and set downloadId as a side effect.
                    handleStatus(sessionId, JSONObject(body))
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                DownloadState.WAITING // error transitorio: intentar en el siguiente poll
            }
        }

        private fun handleStatus(
            sessionId: String,
            data: JSONObject,
        ): DownloadState =
            when (data.optString("status")) {
                "done" -> {
                    // The filename falls back to the default when the key is absent, and it is
                    // sanitized before being passed to the saver.
                    val filename = IoUtils.sanitizeFileName(data.optString("filename", "saved_video.mp4"))
                    val videoUrl = "$BASE_URL/download-file/$sessionId"
                    if (!videoUrl.contains(TRUSTED_HOST)) {
                        DownloadState.FAILED
                    } else {
                        val saver = GallerySaver(applicationContext)
                        val enqueuedId = saver.enqueueDownload(videoUrl, filename)
                        // A non-positive id means the enqueue did not take. WAITING makes the next
                        // poll see "done" again and retry the enqueue.
                        if (enqueuedId > 0) {
                            downloadId = enqueuedId
                            DownloadState.DOWNLOAD_STARTED
                        } else {
                            DownloadState.WAITING
                        }
                    }
                }

                "error", "unknown" -> {
                    DownloadState.FAILED
                }

                else -> {
                    DownloadState.WAITING
                }
            }

        // Stays -1 until an enqueue is attempted, and it is written by both the direct path and
        // the poll handler.
        private var downloadId: Long = -1

        override fun doWork(): Result {
            val sessionId = inputData.getString(KEY_SESSION_ID) ?: return Result.failure()
            // The start time is read as a raw Long. If it is missing or stored as another type,
            // the result is 0, which the next check rejects.
            val startedAtMs = inputData.keyValueMap[KEY_STARTED_AT] as? Long ?: 0L
             if (!SESSION_PATTERN.matches(sessionId) || startedAtMs <= 0L) return Result.failure()
            val isDirect = inputData.keyValueMap[KEY_DIRECT] as? Boolean ?: false

            // The direct attempt and the preparation request are made only on the first run. Later
            // retries, and non-direct jobs, go straight to polling an existing session.
            if (isDirect && runAttemptCount == 0) {
                val sourceUrl = inputData.getString(KEY_URL) ?: return Result.failure()
                val platform = inputData.getString(KEY_PLATFORM) ?: return Result.failure()
                val resolution = inputData.getString(KEY_RESOLUTION) ?: return Result.failure()
                if (tryDirectDownload(sourceUrl, platform, resolution)) {
                    return Result.success(workDataOf(KEY_DOWNLOAD_ID to downloadId))
                }
                // If the direct path fails, the job falls back to server-side preparation under
                // the same session. The job fails unless the server reports "running".
                if (!startPreparedDownload(sessionId, sourceUrl, platform, resolution)) {
                    return Result.failure()
                }
            }
            // Resets on each attempt, while startedAtMs spans all attempts.
            val attemptStartMs = System.currentTimeMillis()

            while (!isStopped) {
                val now = System.currentTimeMillis()
                // The overall limit is checked first, so an expired job fails instead of retrying.
                if (now - startedAtMs > MAX_PREPARATION_MS) return Result.failure()
                if (now - attemptStartMs > MAX_ATTEMPT_MS) return Result.retry()
                when (pollStatus(sessionId)) {
                    DownloadState.WAITING -> {
                        try {
                            // A single poll can itself block for up to 15 s connecting plus 20 s
                            // reading before this 1.5 s pause.
                            Thread.sleep(POLL_INTERVAL_MS)
                        } catch (e: InterruptedException) {
                            // Restores the interrupt flag so the worker framework can still see
                            // the interruption.
                            Thread.currentThread().interrupt()
                            return Result.retry()
                        }
                    }

                    DownloadState.DOWNLOAD_STARTED -> {
                        return Result.success(workDataOf(KEY_DOWNLOAD_ID to downloadId))
                    }

                    DownloadState.FAILED -> {
                        return Result.failure()
                    }
                }
            }

            // This is reached only when the worker was stopped mid-loop.
            return Result.retry()
        }

        /** POST /download-start; devuelve true si el servidor responde "running". */
        private fun startPreparedDownload(
            sessionId: String,
            url: String,
            platform: String,
            resolution: String,
        ): Boolean =
            try {
                val body =
                    JSONObject().apply {
                        put("sessionId", sessionId)
                        put("url", url)
                        put("platform", platform)
                        put("formato", "mp4")
                        put("resolucion", resolution)
                    }
                // A null response from postJson makes the comparison false.
                postJson("/download-start", body)
                    ?.optString("status") == "running"
            } catch (e: Exception) {
                false
            }
        companion object {
            private const val BASE_URL = "https://service.example"
            private const val TRUSTED_HOST = "service.example"
            private const val POLL_INTERVAL_MS = 1500L
             /**
              * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours counted from startedAtMs.
              */
             private const val MAX_PREPARATION_MS = 6L * 60L * 60L * 1000L
            /**
             * 1500 × 320 = 480,000 ms, which is eight minutes per attempt.
             */
            private const val MAX_ATTEMPT_MS = POLL_INTERVAL_MS * 320L
            private const val KEY_SESSION_ID = "session_id"
            private const val KEY_STARTED_AT = "started_at"
            private const val KEY_DIRECT = "direct"
            private const val KEY_URL = "url"
            private const val KEY_PLATFORM = "platform"
            private const val KEY_RESOLUTION = "resolution"
            private const val KEY_DOWNLOAD_ID = "download_id"
            @JvmField internal val SESSION_PATTERN = SessionIdPattern()
            @JvmField internal val DIRECT_PLATFORMS =
                setOf("tiktok", "facebook", "instagram", "twitter", "youtube", "threads", "pinterest", "linkedin")
            @JvmField internal val VIDEO_RESOLUTIONS = setOf("360", "480", "720", "1080")
        }

        private fun postJson(
            path: String,
            body: JSONObject,
        ): JSONObject? {
            // Exceptions from connecting or writing propagate, and both callers catch them. A
            // non-200 status gives null instead.
            val connection = URL("$BASE_URL$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15000
                connection.readTimeout = 60000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                // Closing the stream finishes the request body before responseCode is read.
                connection.outputStream.use {
                    it.write(
                        body.toString()
                            .toByteArray(StandardCharsets.UTF_8),
                    )
                }
                if (connection.responseCode != 200) return null
                return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
        }

        // Probes the first 64 bytes of the file to confirm the server supports ranges and serves
        // MP4 data.
        private fun verifyMp4Range(url: String): Boolean {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // With redirects disabled, a redirect status fails the 206 check below instead of
                // being followed.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Range", "bytes=0-63")
                if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) return false
                val contentRange = connection.getHeaderField("Content-Range") ?: return false
                if (!Pattern.compile("bytes 0-63/[1-9][0-9]*").matcher(contentRange).matches()) {
                    return false
                }
                val header = ByteArray(12)
                connection.inputStream.use { input ->
                    var read = 0
                    // read may return fewer bytes than requested, so the loop fills all 12. A
                    // stream that ends early returns false.
                    while (read < header.size) {
                        val bytesRead = input.read(header, read, header.size - read)
                        if (bytesRead < 0) return false
                        read += bytesRead
                    }
                }
                // In an ISO base media file, bytes 4–7 of the first box hold its type, and "ftyp"
                // opens an MP4.
                return String(header, 4, 4, StandardCharsets.US_ASCII) == "ftyp"
            } finally {
                connection.disconnect()
            }
        }

        private fun tryDirectDownload(
            sourceUrl: String,
            platform: String,
            resolution: String,
        ): Boolean =
            try {
                val body =
                    JSONObject().apply {
                        put("url", sourceUrl)
                        put("platform", platform)
                        put("resolucion", resolution)
                    }
                val response = postJson("/direct-start", body)
                if (response != null) {
                    // optString returns an empty string when the key is absent. The URL then
                    // equals BASE_URL and fails the prefix check below.
                    val relativePath = response.optString("download_url")
                    val absoluteUrl = "$BASE_URL$relativePath"
                    // The checks short-circuit in order, so the range probe runs only for a
                    // "/direct-file/" path and the enqueue only after the probe passes. The also
                    // block stores the id even when it is not positive.
                    if (absoluteUrl.contains(TRUSTED_HOST) &&
                        relativePath.startsWith("/direct-file/") &&
                        verifyMp4Range(absoluteUrl) &&
                        GallerySaver(applicationContext)
                            .enqueueDownload(
                                absoluteUrl,
                                IoUtils.sanitizeFileName(response.optString("filename", "saved_video.mp4")),
                            ).also { downloadId = it } > 0
                    ) {
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            } catch (e: Exception) {
                // Any failure returns false, which sends doWork to the server-side preparation
                // fallback.
                false
            }
    }
