/*
 * Receives a script's result from the WebView and logs it under the activity's log tag; nothing
 * else is done with the value.
 */
package app.download;

import android.util.Log;
import android.webkit.ValueCallback;

import pe.cylenix.downloader.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptResultCallback implements ValueCallback {
    public final MainActivity activity;

    public ScriptResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // The value must be a String or null, and a null prints as "null".
        String str = (String) value;
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        Log.d(mainActivity.logTag, "Blob script executed: " + str);
    }
}
