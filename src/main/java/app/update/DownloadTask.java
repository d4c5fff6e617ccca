package app.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The app's self-update: holds the activity, the in-progress flag and the hand-off of a verified
 * APK to the system installer.
 */
public final class DownloadTask {
    public final Activity activity;
    // Set by the first "Actualizar" click and cleared when the download ends, on every path.
    public volatile boolean inProgress;

    public DownloadTask(Activity activity) {
        this.activity = activity;
    }

    public void installApk(File apk, int versionCode) {
        Log.i("AppUpdater", "Instalando versión " + versionCode);
        // The authority is the package name plus ".fileprovider". FileProvider throws
        // IllegalArgumentException when no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer, another app, open the content uri it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
