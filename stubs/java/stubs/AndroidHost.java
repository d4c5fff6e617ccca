// Stand-in for the device's own part, for runs and tests of the Android app under Robolectric:
// what the system does for the app on a phone and Robolectric does not do by itself.
package stubs;

import android.content.Context;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public final class AndroidHost {
    private AndroidHost() {
    }

    /**
     * Before the app starts: the media provider, WorkManager (its manifest provider is not
     * started by Robolectric) and DownloadManager ids that start at 1, as the system's do. Each
     * run is a new process: FileProvider's roots are read again from this run's folders.
     */
    public static void boot(Context context) {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Configuration config = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor())
                .build();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config);
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    /** The system scheduler's part: the network is there, so the work under this tag runs now. */
    public static void runWork(Context context, String tag) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
            WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(info.getId());
        }
    }
}
