/*
 * Handles a received push notification by reading its JSON data, taking the integer
 * notificationType and storing the whole data object with the current time through
 * NotificationDatabase.
 */
package com.quavitro.onesignal;

import com.onesignal.a0;
import com.onesignal.g1;

import java.util.Date;

import org.json.JSONObject;

public class OneSignalService extends a0 {
    @Override
    protected boolean a(g1 receivedResult) {
        try {
            JSONObject data = receivedResult.a.f;
            // getInt throws when the key is missing or not a number, so the catch logs such
            // notifications and they are not saved.
            int notificationType = data.getInt("notificationType");
            String payload = data.toString();
            long createdAt = new Date().getTime();
            NotificationDatabase.getInstance(getApplicationContext()).saveNotification(
                    notificationType,
                    createdAt,
                    payload
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
