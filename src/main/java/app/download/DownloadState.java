/*
 * States a download can report: waiting, started, or failed.
 */
package app.download;

public enum DownloadState {
    WAITING,
    DOWNLOAD_STARTED,
    FAILED;
}
