/*
 * Shows WebView load progress on the activity's progress bar and sends page file-input requests to
 * a system chooser. onProgressChanged updates the bar. At 100 it hides the bar and stops the
 * swipe-refresh spinner. onShowFileChooser stores the WebView's callback in the activity's
 * fileChooserCallback and launches a chooser through fileChooserLauncher. FileChooserResultHandler
 * later reads that same field to deliver the pick and clear it.
 */
package app.download;

import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import pe.cylenix.downloader.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = this.activity.progressBar;
        // If the activity has not yet assigned progressBar, Kotlin's helper throws
        // UninitializedPropertyAccessException, so progress events must not arrive before the
        // views are set up.
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressBar.setProgress(newProgress);
        // Only exactly 100 hides the bar; for example 99 leaves it visible.
        if (newProgress == 100) {
            ProgressBar progressBar2 = this.activity.progressBar;
            if (progressBar2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("progressBar");
                throw null;
            }
            progressBar2.setVisibility(View.GONE);
            SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
            if (swipeRefreshLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("swipeRefresh");
                throw null;
            }
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity mainActivity = this.activity;
        // Cancel any pending chooser before replacing its callback.
        ValueCallback valueCallback2 = mainActivity.fileChooserCallback;
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        mainActivity.fileChooserLauncher.launch(Intent.createChooser(intent, "Seleccionar archivo"));
        // Returning true tells the WebView the app will complete the callback itself, with a Uri
        // array or null.
        return true;
    }
}
