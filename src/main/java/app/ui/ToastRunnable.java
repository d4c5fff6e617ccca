package app.ui;

import android.widget.Toast;

import app.update.DownloadTask;
import pe.cylenix.downloader.MainActivity;
import pe.cylenix.downloader.WebAppInterface;

/**
 * Runnable that carries one of several small UI tasks, selected by kind.
 */
public final class ToastRunnable implements Runnable {
    /**
     * 5 tells that the update went to the installer, 8 shows the page's message, 13 tells that
     * the page could not be loaded, 14 finishes a chunked download.
     */
    public final int kind;
    public final Object owner;
    public final Object arg;

    public ToastRunnable(Object owner, int kind, Object arg) {
        this.owner = owner;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Each kind casts owner (and for 8 also arg) to its own type, so a kind paired with the
        // wrong owner throws ClassCastException on the thread that runs this.
        switch (this.kind) {
            case 5:
                Toast.makeText(((DownloadTask) this.owner).activity, "Actualización descargada. Instalando...", Toast.LENGTH_LONG).show();
                return;
            case 8:
                WebAppInterface.runShowToast((WebAppInterface) this.owner, (String) this.arg);
                return;
            case 13:
                ((MainActivity) this.owner).showMessage("No se pudo cargar la página. Desliza hacia abajo para reintentar.");
                return;
            case 14:
                WebAppInterface.runFinishChunkedDownload((WebAppInterface) this.owner);
                return;
            // Any other kind does nothing.
            default:
                return;
        }
    }
}
