// Stand-in for the OneSignal push SDK's received result (shortened name g1): field a is the payload.
package com.onesignal;

public class g1 {
    public final NotificationPayload a;

    g1(NotificationPayload payload) {
        this.a = payload;
    }
}
