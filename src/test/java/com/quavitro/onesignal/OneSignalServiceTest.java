/*
 * Checks that a push payload handed to the service as an intent extra is stored in the
 * notifications table only when its additionalData carries an integer notificationType, and is
 * shown as a system notification either way. Each test starts the service with a JSON payload and
 * pumps the host. It then reads the table through the database singleton and the posted
 * notification through the shadow notification manager.
 */
package com.quavitro.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;

import com.quavitro.run.Host;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneSignalServiceTest {
    @Rule
    public final Host host = new Host();

    /**
     * Builds the payload from the title, a fixed body and the given additional data, and delivers
     * it under the extra "payload". It pumps the host before returning so the asserts see the
     * result.
     */
    private void push(String title, JSONObject additionalData) throws Exception {
        String push = new JSONObject().put("title", title).put("body", "Body").put("additionalData", additionalData).toString();
        host.app.startService(new Intent(host.app, OneSignalService.class).putExtra("payload", push));
        host.pump();
    }

    private Cursor rows() {
        // The column order fixes the indexes the tests read: 0 is the type, 1 the creation time, 2
        // the payload.
        return NotificationDatabase.getInstance(host.app).getReadableDatabase()
                .query("tablenotifications", new String[] {"notificationType", "createdAt", "payload"}, null, null, null, null, null);
    }

    private String shownTitle() {
        // Reads the first posted notification, so each test must post at least one.
        Notification shown = shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void pushWithANotificationTypeIsKeptAndShown() throws Exception {
        // Taken before the push so the stored createdAt can be checked as not earlier than the
        // start of the test.
        long before = System.currentTimeMillis();
        push("New song", new JSONObject().put("notificationType", 3).put("songId", "s9"));

        try (Cursor rows = rows()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals(3, rows.getInt(0));
            assertTrue(rows.getLong(1) >= before);
            assertEquals("s9", new JSONObject(rows.getString(2)).getString("songId"));
        }
        assertEquals("New song", shownTitle());
    }

    @Test
    public void pushWithoutAnIntegerTypeIsOnlyShown() throws Exception {
        // A string type, even one naming a number, gives no row.
        push("Hello", new JSONObject().put("notificationType", "three"));
        try (Cursor rows = rows()) {
            assertEquals(0, rows.getCount());
        }
        assertEquals("Hello", shownTitle());
    }
}
