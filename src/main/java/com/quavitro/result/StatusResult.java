/*
 * Response that adds a boolean "status", false unless setStatus is called, to the base fields.
 */
package com.quavitro.result;

import com.quavitro.response.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusResult extends BaseResponse {
    boolean status = false;

    public void setStatus(boolean status) {
        this.status = status;
    }

    public JSONObject toStatusJson() {
        JSONObject object = toJson();

        try {
            object.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
