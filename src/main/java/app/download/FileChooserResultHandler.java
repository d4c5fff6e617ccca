package app.download;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import pe.cylenix.downloader.MainActivity;
import v3.h_2;

/**
 * Delivers the file chooser result to the WebView's pending callback and clears it.
 */
public final class FileChooserResultHandler implements q1.j_2, d.b_2 {
    public final MainActivity activity;

    public FileChooserResultHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void a(Object obj) {
        d.a_2 result = (d.a_2) obj;
        MainActivity mainActivity = this.activity;
        h_2.e(mainActivity, "this$0");
        // No pending callback means the result is stale or already delivered.
        if (mainActivity.fileChooserCallback == null) {
            return;
        }
        Intent data;
        String dataString;
        Uri[] uris;
        // -1 is Activity.RESULT_OK
        if (result.d == -1 && (data = result.e) != null && (dataString = data.getDataString()) != null) {
            // Only a single data uri is passed on; cancellation or missing data yields null, which
            // the WebView treats as cancel.
            uris = new Uri[]{Uri.parse(dataString)};
        } else {
            uris = null;
        }
        ValueCallback callback = mainActivity.fileChooserCallback;
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
        // Cleared so the same callback is never answered twice.
        mainActivity.fileChooserCallback = null;
    }
}
