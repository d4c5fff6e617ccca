package app.download;

import android.content.Context;
import android.os.Build;

import androidx.work.s_2;
import androidx.work.t_2;
import androidx.work.u_2;

import d2.r_2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import pe.cylenix.downloader.DownloadPreparationWorker;
import v3.h_2;

public final class DownloadScheduler {

    /**
     * Returns true only if the unique work was enqueued within five seconds; any exception,
     * including a timeout, returns false.
     */
    public static boolean enqueueDownload(Context context, String id, androidx.work.h_2 inputData) {
        t_2 builder = new t_2(DownloadPreparationWorker.class);
        ((r_2) builder.c).e = inputData;
        // The trigger set is always empty here, so every branch ends with an empty set; below API
        // 24 content triggers are not used.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Set set = linkedHashSet;
        if (Build.VERSION.SDK_INT >= 24) {
            int size = set.size();
            if (size != 0) {
                if (size != 1) {
                    LinkedHashSet copy = new LinkedHashSet(k3.r_2.P(set.size()));
                    k3.f_2.s0(set, copy);
                    set = copy;
                } else {
                    set = Collections.singleton(set instanceof List ? ((List) set).get(0) : set.iterator().next());
                    h_2.d(set, "singleton(...)");
                }
            } else {
                set = k3.p_2.d;
            }
        } else {
            set = k3.p_2.d;
        }
        // Network type 2 is required; the other flags are off and trigger delays are -1, meaning
        // unset.
        androidx.work.d_2 constraints = new androidx.work.d_2(2, false, false, false, false, -1L, -1L, set);
        ((r_2) builder.c).j = constraints;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        h_2.e(timeUnit, "timeUnit");
        builder.a = true;
        r_2 spec = (r_2) builder.c;
        // Backoff policy value 2 with a 10 second delay.
        spec.l = 2;
        long millis = timeUnit.toMillis(10L);
        String tag = r_2.x;
        if (millis > 18000000L) {
            s_2.d().g(tag, "Backoff delay duration exceeds maximum value");
        }
        if (millis < 10000L) {
            s_2.d().g(tag, "Backoff delay duration less than minimum value");
        }
        // Clamped to the range of 10 seconds to 5 hours, so 10 seconds stays 10000 ms.
        spec.m = y3.d_2.a(millis, 10000L, 18000000L);
        u_2 work = (u_2) builder.a();
        try {
            v1.q_2 workManager = v1.q_2.t0(context.getApplicationContext());
            // Unique work name per id, e.g. id "42" gives "cylenix-download-42".
            String workName = "cylenix-download-".concat(id);
            List singletonList = Collections.singletonList(work);
            // Waits up to five seconds for the enqueue operation to complete.
            ((f2.k_2) ((d2.l_2) new v1.m_2(workManager, workName, singletonList).o0()).e).get(5L, timeUnit);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
}
