package app.download;

import a1.e0_2;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import d.d_2;

import pe.cylenix.downloader.MainActivity;
import v3.h_2;

/**
 * Tracks page load progress and opens the system file chooser for web file inputs.
 */
public final class AppWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public AppWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = this.activity.progressBar;
        if (progressBar == null) {
            h_2.g("progressBar");
            throw null;
        }
        progressBar.setProgress(newProgress);
        // At 100 the page is fully loaded, so the bar hides and the refresh spinner stops.
        if (newProgress == 100) {
            ProgressBar progressBar2 = this.activity.progressBar;
            if (progressBar2 == null) {
                h_2.g("progressBar");
                throw null;
            }
            progressBar2.setVisibility(8);
            SwipeRefreshLayout swipeRefreshLayout = this.activity.swipeRefresh;
            if (swipeRefreshLayout == null) {
                h_2.g("swipeRefresh");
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
            // The WebView expects every chooser callback to be answered once; null tells the
            // earlier one it was cancelled.
            valueCallback2.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        d_2 resultLauncher = mainActivity.permissionLauncher;
        Intent intent2 = Intent.createChooser(intent, "Seleccionar archivo");
        e0_2 contract = resultLauncher.r;
        b.h_2 registry = resultLauncher.s;
        // The launcher must be registered; its key maps to a request code.
        Integer num = (Integer) registry.b.get(resultLauncher.q);
        if (num != null) {
            // Key recorded as launched before starting; removed again if launching throws so a
            // failed attempt is not left pending.
            registry.d.add(resultLauncher.q);
            try {
                registry.b(num.intValue(), contract, intent2);
            } catch (Exception e) {
                registry.d.remove(resultLauncher.q);
                throw e;
            }
        } else {
            throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + contract + " and input " + intent2 + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
        }
        // True tells the WebView this client is handling the chooser.
        return true;
    }
}
