/*
 * Immutable holder for one download's details: image URL, name, channel name, target path, video
 * id, a local flag and a headers string. The values are set only in the constructor and are read
 * through getters. toJson serializes part of them into a JSON object.
 */
package com.quavitro.result;

import org.json.JSONObject;

public class DownloadInfo {
    private String imageUrl;
    private boolean local;
    private String headers;
    private String name;
    private String channelName;
    private String path;
    private String videoId;

    /**
     * The parameter order differs from the field order: local and headers come last.
     */
    public DownloadInfo(String imageUrl, String name, String channelName, String path, String videoId, boolean local, String headers) {
        this.imageUrl = imageUrl;
        this.local = local;
        this.headers = headers;
        this.name = name;
        this.channelName = channelName;
        this.path = path;
        this.videoId = videoId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getHeaders() {
        return headers;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }


    public String getVideoId() {
        return videoId;
    }

    public boolean isLocal() {
        return local;
    }

    /**
     * Writes only the image URL, name, channel name, path and video id; "local" and "headers"
     * are not included.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            // A null field is left out of the object, because JSONObject.put with a null value
            // removes the key.
            object.put("imageUrl", imageUrl);
            object.put("name", name);
            object.put("channelName", channelName);
            object.put("path", path);
            object.put("videoId", videoId);

        } catch (Exception ignored) {
        }

        // Each call builds a new object, so callers may change it freely.
        return object;
    }
}
