/*
 * Abstract base whose toJson writes code, errorCode and errorMessage into a new JSONObject. All
 * three fields are private and only code has a setter, so errorCode and errorMessage stay 0 and
 * empty here.
 */
package com.quavitro.response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseResponse {
    private int code = 0;
    private int errorCode = 0;
    private String errorMessage = "";

    public JSONObject toJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code", code);
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("errorMessage", errorMessage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
