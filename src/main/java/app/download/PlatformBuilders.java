/*
 * Static helpers that each make one call on a JobInfo or PrecomputedText builder. The methods used
 * were added in Android API level 28, so each helper must only run on 28 or later.
 */
package app.download;

import android.app.job.JobInfo;
import android.net.NetworkRequest;
import android.text.PrecomputedText;
import android.text.TextPaint;

// Small wrappers around API-specific builder methods.
public abstract class PlatformBuilders {
    public static void markImportantWhileForeground(JobInfo.Builder builder) {
        builder.setImportantWhileForeground(true);
    }

    /**
     * The job will wait until a network matching this request is available.
     */
    public static void setRequiredNetworkRequest(
            JobInfo.Builder builder,
            NetworkRequest networkRequest
    ) {
        builder.setRequiredNetwork(networkRequest);
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint textPaint) {
        return new PrecomputedText.Params.Builder(textPaint);
    }

    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
