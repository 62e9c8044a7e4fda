/*
 * Exercises the share, open and notification-status methods of the "to_native" channel. Each call
 * goes through the host, and the test inspects either the next activity Robolectric recorded as
 * started or the JSON that the status call returns. The share tests pin the mapping from a numeric
 * target to a package and MIME type, the chooser used for target 0, and the content URI built for
 * a file under a public directory.
 */
package com.quavitro.plugin.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.quavitro.run.Host;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MethodChannelReceiverHelperTest {
    @Rule
    public final Host host = new Host();

    /**
     * Returns the next started activity's intent, or null when the call started none, which is how
     * a rejected argument shows up.
     */
    private Intent call(String method, String... arguments) {
        host.call("to_native", method, Arrays.asList(arguments));
        return shadowOf(host.app).getNextStartedActivity();
    }

    private boolean notificationStatus(String channelId) throws Exception {
        // The reply is a JSON string whose boolean field status is read.
        return new JSONObject((String) host.call("to_native", "CHECK_NOTIFICATION_CHANNEL_STATUS", Collections.singletonList(channelId))).getBoolean("status");
    }

    @Test
    public void shareTextSendsToTheChosenApp() {
        Intent share = call("SHARE_TEXT", "1", "listen");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("listen", share.getStringExtra(Intent.EXTRA_TEXT));

        // Target 0 wraps the send intent in a chooser, so the text sits in the inner intent.
        Intent chooser = call("SHARE_TEXT", "0", "listen");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("listen", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextPinsOnlyTheFourMessengers() {
        // Targets 2 to 4 get a fixed package. Targets 5, 6 and an unknown number still send, but
        // with no package set.
        String[][] targets = {{"2", "org.telegram.messenger"}, {"3", "com.facebook.katana"}, {"4", "com.twitter.android"},
                {"5", null}, {"6", null}, {"999", null}};
        for (String[] target : targets) {
            Intent share = call("SHARE_TEXT", target[0], "t");
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(target[0], target[1], share.getPackage());
        }
        // A target that is not a number starts nothing.
        assertNull(call("SHARE_TEXT", "x", "t"));
    }

    @Test
    public void shareFileSendsAContentUri() {
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "a.mp3");
        Intent share = call("SHARE_FILE", song.getPath(), "2", "hear");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.telegram.messenger", share.getPackage());
        assertEquals("audio/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The path under the public Music directory becomes a content URI of the app's provider,
        // with read permission granted to the receiver.
        assertEquals("content://com.muzik.programi.provider/external/Music/a.mp3", stream.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareFileTypeAndPackageFollowTheTargetThenThePath() {
        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
        String movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
        // The columns are file path, target, expected type and expected package. Targets 5 and 6
        // force their own type whatever the file is, and target 1 takes the type from the path.
        // Targets 3 and 4 keep the path's type but set no package.
        String[][] cases = {
                {music + "/a.mp3", "6", "video/*", "com.zhiliaoapp.musically"},
                {music + "/a.mp3", "5", "image/*", "com.instagram.android"},
                {movies + "/a.mp4", "1", "video/*", "com.whatsapp"},
                {music + "/a.mp3", "3", "audio/*", null},
                {movies + "/a.mp4", "4", "video/*", null}};
        for (String[] c : cases) {
            Intent share = call("SHARE_FILE", c[0], c[1], "t");
            assertEquals(c[1], c[2], share.getType());
            assertEquals(c[1], c[3], share.getPackage());
        }
        Intent chooser = call("SHARE_FILE", movies + "/a.mp4", "0", "t");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A path outside the provider's roots starts nothing, so the call yields null.
        assertNull("outside the provider's roots", call("SHARE_FILE", "/proc/a.mp3", "1", "t"));
    }

    @Test
    public void openUrlViewsIt() {
        Intent view = call("OPEN_INTENT", "https://example.com/x");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
    }

    @Test
    public void openSettingsShowsTheAppsDetails() {
        Intent settings = call("OPEN_SETTINGS");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is addressed by a package: URI holding the app's own id.
        assertEquals("package:com.muzik.programi", settings.getDataString());
    }

    @Test
    public void useCouponViewsTheRedeemPageInThisApp() {
        Intent redeem = call("USE_COUPON");
        assertEquals(Intent.ACTION_VIEW, redeem.getAction());
        assertEquals("https://play.google.com/redeem", redeem.getDataString());
        assertEquals("com.muzik.programi", redeem.getPackage());
    }

    @Test
    public void notificationStatusIsOnForAnOpenOrUnknownChannel() throws Exception {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        // An IMPORTANCE_LOW channel counts as on, and so does an id with no channel at all.
        manager.createNotificationChannel(new NotificationChannel("open", "open", NotificationManager.IMPORTANCE_LOW));
        assertTrue(notificationStatus("open"));
        assertTrue(notificationStatus("unknown"));
    }

    @Test
    public void notificationStatusIsOffWhenMutedEmptyOrNone() throws Exception {
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("none", "none", NotificationManager.IMPORTANCE_NONE));
        manager.createNotificationChannel(new NotificationChannel("open", "open", NotificationManager.IMPORTANCE_LOW));
        assertEquals(false, notificationStatus("none"));
        // An empty id reads as off, unlike an unknown one.
        assertEquals(false, notificationStatus(""));
        // With notifications turned off for the whole app, even the open channel reads as off.
        shadowOf(manager).setNotificationsEnabled(false);
        assertEquals(false, notificationStatus("open"));
    }
}
