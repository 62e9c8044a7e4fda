/*
 * Response that wraps a music JSON object under the key "music".
 */
package com.quavitro.result;

import com.quavitro.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicResult extends BaseResponse {
    JSONObject music;

    public MusicResult(JSONObject music) {
        this.music = music;
    }

    public JSONObject toMusicJson() {

        // A missing music object sets code 1 before toJson runs, so the code appears in the
        // output. The null put then leaves out the music key.
        if (music == null) {
            setCode(1);
        }

        JSONObject object = toJson();

        try {
            object.put("music", music);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
