// Stand-in for the OneSignal push SDK's notification payload: field f is the additional data.
package com.onesignal;

import org.json.JSONObject;

public class NotificationPayload {
    public final String title;
    public final String body;
    public final JSONObject f;

    NotificationPayload(String title, String body, JSONObject additionalData) {
        this.title = title;
        this.body = body;
        this.f = additionalData;
    }
}
