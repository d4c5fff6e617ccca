/*
 * Runnable that, when run, asks WebAppInterface to request storage permission for the held
 * activity and does nothing more.
 */
package app.download;

import pe.cylenix.downloader.MainActivity;
import pe.cylenix.downloader.WebAppInterface;

public final class AppInitRunnable implements Runnable {
    public final MainActivity activity;

    public AppInitRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        WebAppInterface.runRequestStoragePermission(this.activity);
    }
}
