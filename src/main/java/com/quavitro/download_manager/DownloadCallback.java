/*
 * Lets a caller learn when DownloadTask.download has finished running.
 */
package com.quavitro.download_manager;

public interface DownloadCallback {
    void onFinished();
}
