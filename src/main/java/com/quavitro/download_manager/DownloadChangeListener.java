/*
 * Notified by DownloadQueue.addTask each time a task is registered.
 */
package com.quavitro.download_manager;

public interface DownloadChangeListener{
    public void onChanged();
}
