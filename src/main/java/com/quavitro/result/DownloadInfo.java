package com.quavitro.result;

import org.json.JSONObject;

/**
 * Immutable description of one download.
 */
public class DownloadInfo {
    private String imageUrl;
    private boolean completed;
    private String subtitle;
    private String name;
    private String channelName;
    private String path;
    private String videoId;

    public DownloadInfo(String imageUrl, String name, String channelName, String path, String videoId, boolean completed, String subtitle) {
        this.imageUrl = imageUrl;
        this.completed = completed;
        this.subtitle = subtitle;
        this.name = name;
        this.channelName = channelName;
        this.path = path;
        this.videoId = videoId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getSubtitle() {
        return subtitle;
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

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Writes only the image URL, name, channel name, path and video id; "completed" and "subtitle"
     * are not included.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("imageUrl", imageUrl);
            object.put("name", name);
            object.put("channelName", channelName);
            object.put("path", path);
            object.put("videoId", videoId);

        } catch (Exception ignored) {
        }

        return object;
    }
}
