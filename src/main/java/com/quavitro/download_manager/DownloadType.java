/*
 * Tells video, audio and unknown downloads apart by integer codes stored in settings entries;
 * fromCode turns any other code into unknown.
 */
package com.quavitro.download_manager;

public enum DownloadType {
    video(0),
    audio(1),
    unknown(2);

    int code;

    DownloadType(int code) {
        this.code = code;
    }


    public static DownloadType fromCode(int code) {
        switch (code) {
            case 0:
                return video;
            case 1:
                return  audio;
            default:
                return unknown;
        }
    }

    public int getCode() {
        return this.code;
    }
}
