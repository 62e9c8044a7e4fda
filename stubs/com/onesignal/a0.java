// Stand-in for the OneSignal push SDK's notification extender service (shortened name a0): a push
// service is not rebuilt here. Started with a push's JSON in the "payload" extra (title, body,
// additionalData), it hands a(g1) the received result; when a returns false it posts the push's
// own notification.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class a0 extends Service {
    private static final String CHANNEL_ID = "push";
    private static int nextNotificationId = 1;

    protected abstract boolean a(g1 receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            JSONObject push = new JSONObject(intent.getStringExtra("payload"));
            g1 receivedResult = new g1(new NotificationPayload(
                    push.optString("title"), push.optString("body"), push.optJSONObject("additionalData")));
            if (!a(receivedResult)) {
                display(receivedResult.a);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void display(NotificationPayload payload) {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(payload.title)
                .setContentText(payload.body)
                .setAutoCancel(true);
        NotificationManagerCompat.from(this).notify(nextNotificationId++, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
