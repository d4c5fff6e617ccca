/*
 * Completes the WebView file-chooser request that AppWebChromeClient stored on the activity. When
 * the activity result arrives, it sends the chosen Uri to the stored callback, or null if there is
 * no usable result, and then clears the callback.
 */
package app.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import pe.cylenix.downloader.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class FileChooserResultHandler implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public FileChooserResultHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        // With no pending callback there is nothing to deliver, so the result is dropped.
        if (mainActivity.fileChooserCallback == null) {
            return;
        }
        Intent data;
        String dataString;
        Uri[] uris;
        // Only RESULT_OK with a data string yields a Uri. Only getDataString is read, so at most
        // one Uri is returned.
        if (result.getResultCode() == Activity.RESULT_OK && (data = result.getData()) != null && (dataString = data.getDataString()) != null) {
            uris = new Uri[]{Uri.parse(dataString)};
        } else {
            // A null array tells the WebView the selection was cancelled.
            uris = null;
        }
        ValueCallback callback = mainActivity.fileChooserCallback;
        if (callback != null) {
            callback.onReceiveValue(uris);
        }
        // Clearing the field stops a later result from invoking the same callback twice.
        mainActivity.fileChooserCallback = null;
    }
}
