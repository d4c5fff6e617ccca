/*
 * Holds three untyped slots and, when run with kind 0, casts them and passes them to
 * WebAppInterface.runDownloadVideo.
 */
package app.download;

import pe.cylenix.downloader.WebAppInterface;

// Runnable that carries one of several small tasks, selected by kind.
public final class TaskRunnable implements Runnable {
    /**
     * 0 downloads a video; no other kind does anything.
     */
    public final int kind;
    public final Object owner;
    public final Object future;
    public final Object work;

    /**
     * Maps base64Data to owner, webAppInterface to work and filename to future. run passes them in
     * the order owner, work, future.
     */
    public TaskRunnable(String base64Data, WebAppInterface webAppInterface, String filename) {
        this.kind = 0;
        this.owner = base64Data;
        this.work = webAppInterface;
        this.future = filename;
    }

    /**
     * Generic constructor. Using kind 0 here requires a String, a String and a WebAppInterface in
     * owner, future and work, or run throws ClassCastException.
     */
    public TaskRunnable(Object owner, Object future, Object work, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.future = future;
        this.work = work;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WebAppInterface.runDownloadVideo((String) this.owner, (WebAppInterface) this.work, (String) this.future);
                return;
            default:
                return;
        }
    }
}
