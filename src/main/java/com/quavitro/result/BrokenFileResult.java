/*
 * Response that adds an isBroken flag, false unless setBroken is called, to the fields that
 * BaseResponse.toJson produces.
 */
package com.quavitro.result;

import com.quavitro.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class BrokenFileResult extends BaseResponse {

    boolean broken = false;

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public JSONObject toBrokenFileJson() {
        JSONObject object = toJson();

        try {
            object.put("isBroken", broken);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
