/*
 * Callback for a MediaScannerConnection scan. When the scanner reports a file's path and Uri, it
 * logs them under the GallerySaver's tag and calls notifySaved with the filename held since
 * construction. The mode only picks the log wording; both branches otherwise do the same work.
 */
package app.download;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    public final int mode;
    public final GallerySaver owner;
    public final String filename;
    public final File file;

    public ScanCompletionListener(GallerySaver owner, String filename, File file, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.filename = filename;
        this.file = file;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        // Mode 0 uses the "path:, uri:" log wording, and any other value uses the arrow wording.
        switch (this.mode) {
            case 0:
                String str = this.filename;
                Intrinsics.checkNotNullParameter(str, "$filename");
                GallerySaver gallerySaver = this.owner;
                Log.d(gallerySaver.tag, "MediaScanner completed - path: " + path + ", uri: " + uri);
                // A null Uri from the scanner is replaced by a file Uri built from the stored File
                // before the non-null check, so the check only guards that fallback. The Uri is
                // not used afterwards.
                Intrinsics.checkNotNull(uri == null ? Uri.fromFile(this.file) : uri);
                gallerySaver.notifySaved(str);
                return;
            default:
                String str2 = this.filename;
                Intrinsics.checkNotNullParameter(str2, "$filename");
                GallerySaver gallerySaver2 = this.owner;
                Log.d(gallerySaver2.tag, "MediaScanner completed: " + path + " -> " + uri);
                Intrinsics.checkNotNull(uri == null ? Uri.fromFile(this.file) : uri);
                gallerySaver2.notifySaved(str2);
                return;
        }
    }
}
