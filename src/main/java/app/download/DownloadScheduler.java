package app.download;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pe.cylenix.downloader.DownloadPreparationWorker;

public final class DownloadScheduler {

    /**
     * Returns true only if the unique work was enqueued within five seconds; any exception,
     * including a timeout, returns false.
     */
    public static boolean enqueueDownload(Context context, String id, Data inputData) {
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(DownloadPreparationWorker.class);
        builder.setInputData(inputData);
        // A connected network is required; the other flags are off.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        builder.setConstraints(constraints);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        // Linear backoff with a 10 second delay.
        builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, timeUnit);
        // Unique work name per id, e.g. id "42" gives "cylenix-download-42"; the state and
        // progress queries read it back as the tag.
        String workName = "cylenix-download-".concat(id);
        OneTimeWorkRequest work = builder.addTag(workName).build();
        try {
            WorkManager workManager = WorkManager.getInstance(context.getApplicationContext());
            List singletonList = Collections.singletonList(work);
            // Waits up to five seconds for the enqueue operation to complete.
            workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.KEEP, singletonList).getResult().get(5L, timeUnit);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
