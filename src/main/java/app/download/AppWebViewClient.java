/*
 * Forwards WebView navigation events to the activity. Page start and page finish both pass the URL
 * to handlePageUrl and toggle the progress bar. Finish also stops the swipe-refresh spinner.
 * Main-frame load errors are logged and reported through a ToastRunnable. Both
 * shouldOverrideUrlLoading overloads return MainActivity.shouldOverrideUrl's decision.
 */
package app.download;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ui.ToastRunnable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pe.cylenix.downloader.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // handlePageUrl is called here and in onPageStarted, so it sees the URL both when a load
        // begins and when it ends.
        this.activity.handlePageUrl(url);
        View view2 = this.activity.progressBar;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        view2.setVisibility(View.GONE);
        SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
        if (swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
            throw null;
        }
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.activity.handlePageUrl(url);
        View view2 = this.activity.progressBar;
        if (view2 != null) {
            view2.setVisibility(View.VISIBLE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String str = this.activity.logTag;
        // Failures of subresources such as images or scripts are neither logged nor toasted; only
        // the main document's failure is.
        if (request != null && request.isForMainFrame()) {
            // WebResourceError.getDescription exists only from API level 23, so older devices log
            // a generic message.
            if (Build.VERSION.SDK_INT >= 23) {
                Log.e(str, "WebView Error: " + (error != null ? error.getDescription() : null));
            } else {
                Log.e(str, "WebView Error");
            }
            // The toast is posted to the UI thread through runOnUiThread.
            this.activity.runOnUiThread(new ToastRunnable(this.activity, 13, null));
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String str;
        MainActivity mainActivity = this.activity;
        String uri = null;
        // A null request or a request without a Uri yields a null URL string, which is still
        // passed on, and a null request counts as not main-frame.
        if (request != null) {
            Uri url = request.getUrl();
            if (url != null) {
                uri = url.toString();
            }
            str = uri;
        } else {
            str = null;
        }
        return MainActivity.shouldOverrideUrl(mainActivity, str, request == null ? false : request.isForMainFrame());
    }

    /**
     * This older string overload carries no frame information, so the URL is always treated as
     * main-frame.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.shouldOverrideUrl(this.activity, url, true);
    }
}
