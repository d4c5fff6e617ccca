package app.download;

import pe.cylenix.downloader.WebAppInterface;

/**
 * Posts the storage permission request helper.
 */
public final class AppInitRunnable implements Runnable {
    @Override
    public final void run() {
        WebAppInterface.requestStoragePermissionHelper();
    }
}
