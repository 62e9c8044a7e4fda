/*
 * Lifecycle states of a download task, each with a fixed integer code that getCode returns.
 */
package com.quavitro.download_manager;

public enum DownloadState {

    waiting(0),
    started(1),
    downloading(2),
    cancel(3),
    downloaded(4),
    error(5),
    unknown(6);

    int code;

    DownloadState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
