/*
 * Immutable snapshot of a player's duration and position, each held both as milliseconds-style
 * numbers and as display text, plus whether it is playing. toJsonString turns it into a JSON
 * string.
 */
package com.quavitro.player.status;

import android.util.Log;

import org.json.JSONObject;

public class ExoPlayerStatus {

    private final long duration;
    private final String durationText;
    private final long currentPosition;
    private final String currentPositionText;
    private final boolean playing;

    /**
     * The argument order differs from the field order: the two texts come first, then the two
     * numbers, then the flag.
     */
    public ExoPlayerStatus(String durationText, String currentPositionText, long duration, long currentPosition, boolean playing) {
        this.duration = duration;
        this.durationText = durationText;

        this.currentPosition = currentPosition;
        this.currentPositionText = currentPositionText;
        this.playing = playing;
    }

    public String toJsonString() {

        try {
            JSONObject object = new JSONObject();

            object.put("isPlaying", playing);

            object.put("duration", duration);
            object.put("durationText", durationText);

            object.put("currentPosition", currentPosition);
            object.put("currentPositionText", currentPositionText);


            return object.toString();

        } catch (Exception e) {
            // If serialization fails, the message is logged and "{}" is returned, so callers still
            // receive valid JSON.
            Log.e("MethodChannelSenderExoPlayerMusicStatus", e.getMessage());
            return "{}";
        }
    }
}
