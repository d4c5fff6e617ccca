/*
 * Dialog button handler that starts a DownloadTask's work at most once. It marks the task in
 * progress, posts an UpdateCheckTask to the activity's UI thread and runs UpdatePromptTask with
 * the JSON payload on a new thread.
 */
package app.download;

import android.content.DialogInterface;

import org.json.JSONObject;

import pe.cylenix.downloader.MainActivity;
import app.update.DownloadTask;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final DownloadTask task;
    public final JSONObject payload;

    public DownloadClickListener(DownloadTask task, JSONObject payload) {
        this.task = task;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DownloadTask downloadTask = this.task;
        Intrinsics.checkNotNullParameter(downloadTask, "this$0");
        // Ignore repeated clicks once the work has been started.
        if (downloadTask.inProgress) {
            return;
        }
        // The flag is set before any work is posted, so a second click returns early even before
        // the thread starts.
        downloadTask.inProgress = true;
        ((MainActivity) downloadTask.activity).runOnUiThread(new UpdateCheckTask(downloadTask, 2));
        new Thread(new UpdatePromptTask(downloadTask, payload, 1)).start();
    }
}
