// Stand-in for androidx.core's NotificationCompat under its shortened name j_2: e_2 is the builder
// with the shortened members the app calls, each handing on to the real NotificationCompat
// builder; a_2 is a notification action.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class j_2 {

    public static class e_2 extends NotificationCompat.Builder {
        public e_2(Context context, String channelId) {
            super(context, channelId);
        }

        /** Auto-cancel on tap. */
        public e_2 a(boolean autoCancel) {
            setAutoCancel(autoCancel);
            return this;
        }

        /** The tap intent. */
        public e_2 a(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        /** The text line. */
        public e_2 a(CharSequence text) {
            setContentText(text);
            return this;
        }

        /** The notification, as build() makes it. */
        public Notification a() {
            return build();
        }

        /** The title. */
        public e_2 b(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public Notification d() {
            return build();
        }

        public e_2 e(boolean ongoing) {
            setOngoing(ongoing);
            return this;
        }

        public e_2 f(boolean onlyAlertOnce) {
            setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public e_2 f(int priority) {
            setPriority(priority);
            return this;
        }

        /** The small icon. */
        public e_2 g(int icon) {
            setSmallIcon(icon);
            return this;
        }
    }

    public static class a_2 extends NotificationCompat.Action {
        public a_2(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
