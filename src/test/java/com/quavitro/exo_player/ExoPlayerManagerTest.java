/*
 * Plays generated WAV tones, local or served by TestServer, through the to_native player methods.
 * It checks the effects from outside: status events sent to Dart, the notification with id 2020
 * and its actions, the foreground ApplicationLifeCycleService, media buttons and stop events. Low
 * frame rates keep long tones small; for example, 3725 s at 1 frame a second is only 3725 sample
 * bytes.
 */
package com.quavitro.exo_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.quavitro.ApplicationLifeCycleService;
import com.quavitro.TestServer;
import com.quavitro.run.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerManagerTest {
    @Rule
    public final Host host = new Host();
    @Rule
    public final TestServer server = new TestServer();

    /**
     * The image URL points at port 1 on loopback, where TestServer never listens, so the cover
     * fails to load unless a test overrides it. The header is passed as a JSON string.
     */
    private static String music(String uri, boolean isLocal) throws Exception {
        return new JSONObject().put("imageUrl", "http://127.0.0.1:1/none.png").put("name", "Tone").put("channel", "Channel")
                .put("uri", uri).put("videoId", "t1").put("isLocal", isLocal)
                .put("header", new JSONObject().put("X-Auth", "abc").toString()).toString();
    }

    private JSONObject toNative(String method, String... arguments) throws Exception {
        return new JSONObject((String) host.call("to_native", method, Arrays.asList(arguments)));
    }

    /**
     * Each status sent to Dart is a JSON string, parsed here in the order it was sent.
     */
    private List<JSONObject> statuses() throws Exception {
        List<JSONObject> statuses = new ArrayList<>();
        for (Object status : host.sentToDart("EXO_PLAYER_STATUS_INFO")) statuses.add(new JSONObject((String) status));
        return statuses;
    }

    /**
     * This throws if no status has arrived yet, so callers wait for one first.
     */
    private JSONObject lastStatus() throws Exception {
        List<JSONObject> statuses = statuses();
        return statuses.get(statuses.size() - 1);
    }

    /** Plays a local WAV of that length and rate; returns once the first status has come. */
    private void playLocal(int seconds, int rate) throws Exception {
        // The same tone.wav is overwritten on each call.
        File wav = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tone.wav");
        Files.write(wav.toPath(), TestServer.wav(seconds, rate));
        assertEquals(-1, toNative("EXO_PLAYER_PLAY_MUSIC", music(wav.getPath(), true)).getInt("code"));
        // Once any status exists from an earlier play, this wait returns at once, so a second call
        // does not wait for its own status.
        assertTrue(host.waitUntil(() -> !host.sentToDart("EXO_PLAYER_STATUS_INFO").isEmpty(), 3000));
    }

    private Notification playerNotification() {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2020);
    }

    /**
     * Titles are collected in the notification's action order, for example Pause and then Stop.
     */
    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : playerNotification().actions) titles.add(String.valueOf(action.title));
        return titles;
    }

    /**
     * Stopped means the service is gone, exactly one stop event was sent, and the notification was
     * removed.
     */
    private void assertStopped() {
        assertTrue(host.waitUntil(() -> host.service(ApplicationLifeCycleService.class) == null, 2000));
        assertEquals(1, host.sentToDart("EXO_PLAYER_STOPPED").size());
        assertNull(playerNotification());
    }

    @Test
    public void streamPlaysWithItsHeadersNotificationServiceAndStatus() throws Exception {
        String uri = server.serve("/tone.wav", TestServer.wav(3, 8000), 0);
        assertEquals(-1, toNative("EXO_PLAYER_PLAY_MUSIC", music(uri, false)).getInt("code"));
        // Waiting for at least two statuses lets the last one report a position after playback
        // began.
        assertTrue(host.waitUntil(() -> host.sentToDart("EXO_PLAYER_STATUS_INFO").size() >= 2, 4000));

        assertEquals("abc", server.requests.get("/tone.wav").getFirst("X-Auth"));
        // The user agent carries the app's own prefix.
        assertTrue(server.requests.get("/tone.wav").getFirst("User-Agent").startsWith("com.muzik.programi/"));
        JSONObject status = lastStatus();
        // A 3 s tone gives a duration of 3000 ms and a text of "00:03".
        assertEquals(3000, status.getLong("duration"));
        assertEquals("00:03", status.getString("durationText"));
        assertTrue(status.getBoolean("isPlaying"));
        assertTrue(status.getLong("currentPosition") > 0);
        Notification notification = playerNotification();
        assertEquals("Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Channel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Arrays.asList("Pause", "Stop"), actions());
        ApplicationLifeCycleService service = host.service(ApplicationLifeCycleService.class);
        // The service runs in the foreground with the same player notification.
        assertEquals(2020, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Tone", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void localFilePlaysAndARestartWithNoneStops() throws Exception {
        // A start with no intent, as after a restart, finds nothing to play, so the service stops
        // itself.
        ApplicationLifeCycleService restarted = Robolectric.buildService(ApplicationLifeCycleService.class, null).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        playLocal(2, 8000);
        // A 2 s WAV at 8000 frames a second reports a duration of 2000 ms.
        assertEquals(2000, lastStatus().getLong("duration"));
        assertNotNull(host.service(ApplicationLifeCycleService.class));
    }

    @Test
    public void pauseContinueAndSeekReachTheStatus() throws Exception {
        // A 20 s tone at 100 frames a second leaves room to seek to 10 s.
        playLocal(20, 100);
        toNative("EXO_PLAYER_PAUSE_MUSIC");
        // The wait is longer than one second, so the status read below comes after the pause.
        host.waitFor(1100);
        long pausedAt = lastStatus().getLong("currentPosition");
        assertFalse(lastStatus().getBoolean("isPlaying"));
        host.waitFor(1000);
        // While paused, later statuses keep the same position.
        assertEquals(pausedAt, lastStatus().getLong("currentPosition"));

        toNative("EXO_PLAYER_CONTINUE_MUSIC");
        // The seek position is in milliseconds.
        assertEquals(-1, toNative("EXO_PLAYER_SET_SEEK_MUSIC", "10000").getInt("code"));
        host.waitFor(1100);
        assertTrue(lastStatus().getBoolean("isPlaying"));
        assertTrue(lastStatus().getLong("currentPosition") >= 10000);
        // A text starting "00:1" means the position is between 10 and 19 seconds.
        assertEquals("00:1", lastStatus().getString("currentPositionText").substring(0, 4));
    }

    @Test
    public void activeMusicIsTheSourceOrCodeOne() throws Exception {
        // Code 1 means nothing is playing.
        assertEquals(1, toNative("GET_EXO_PLAYER_ACTIVE_MUSIC").getInt("code"));
        playLocal(5, 100);
        JSONObject active = toNative("GET_EXO_PLAYER_ACTIVE_MUSIC");
        // Once playing, the reply has code 0 and the music that was passed in.
        assertEquals(0, active.getInt("code"));
        assertEquals("Tone", active.getJSONObject("music").getString("name"));
        assertEquals("t1", active.getJSONObject("music").getString("videoId"));
    }

    @Test
    public void stopMusicStopsEverything() throws Exception {
        playLocal(5, 100);
        assertEquals(-1, toNative("EXO_PLAYER_STOP_MUSIC").getInt("code"));
        assertStopped();
        // After a stop, there is again no active music.
        assertEquals(1, toNative("GET_EXO_PLAYER_ACTIVE_MUSIC").getInt("code"));
    }

    @Test
    public void theNotificationsStopActionAndTheEndOfMediaStopToo() throws Exception {
        playLocal(30, 100);
        // The second action is Stop, after Pause.
        Notification.Action stop = playerNotification().actions[1];
        stop.actionIntent.send();
        host.pump();
        assertStopped();

        // Clearing the recorded events lets assertStopped count only the second stop.
        host.toDart.clear();
        playLocal(2, 100);
        // The 2 s tone ends within the 2.5 s wait, and reaching the end stops playback.
        host.waitFor(2500);
        assertStopped();
    }

    @Test
    public void withRepeatOnTheEndPlaysFromTheStartAgain() throws Exception {
        playLocal(2, 100);
        // After onTaskRemoved, a 2 s tone waited on for 3 s would have ended. No stop event, still
        // playing and a position under 2000 mean it went back to the start.
        host.service(ApplicationLifeCycleService.class).onTaskRemoved(null);
        host.waitFor(3000);
        assertTrue(host.sentToDart("EXO_PLAYER_STOPPED").isEmpty());
        assertTrue(lastStatus().getBoolean("isPlaying"));
        assertTrue(lastStatus().getLong("currentPosition") < 2000);
    }

    @Test
    public void theCoverLoadedAfterTheNotificationReachesIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
        // The pause comes before every chunk, including the first, so the cover arrives at least
        // 500 ms late, after the notification has been posted.
        String cover = server.serve("/cover.png", png.toByteArray(), 500);
        String uri = server.serve("/tone.wav", TestServer.wav(30, 100), 0);
        toNative("EXO_PLAYER_PLAY_MUSIC", new JSONObject(music(uri, false)).put("imageUrl", cover).toString());
        assertTrue(host.waitUntil(() -> playerNotification() != null, 2000));
        assertTrue(host.waitUntil(() -> playerNotification().getLargeIcon() != null, 2000));
    }

    @Test
    public void aNewPlayReplacesTheLastAndOneWaitingIsDropped() throws Exception {
        playLocal(30, 100);
        // Two plays in a row replace each other; the second wait returns at once because statuses
        // already exist.
        playLocal(30, 100);
        host.serviceLog.clear();
        // A relative path that does not exist is queued, then at once replaced by the next play.
        toNative("EXO_PLAYER_PLAY_MUSIC", music("/none.wav", true));
        playLocal(30, 100);
        host.waitFor(500);
        // Across the dropped play and the one that follows, the service starts only once.
        assertEquals(1, host.serviceLog.stream().filter(line -> line.startsWith("service started")).count());
        // Repeated plays leave a single media-button receiver.
        assertEquals(1, host.receiversFor(Intent.ACTION_MEDIA_BUTTON));
    }

    @Test
    public void mediaButtonsAndNotificationActionsControlThePlayer() throws Exception {
        playLocal(60, 100);
        // Pausing by media button switches the first action to Play. Both actions stay in the
        // compact view as indexes 0 and 1.
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(Arrays.asList("Play", "Stop"), actions());
        assertArrayEquals(new int[] {0, 1}, playerNotification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(Arrays.asList("Pause", "Stop"), actions());
        assertArrayEquals(new int[] {0, 1}, playerNotification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));

        host.mediaButton(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        host.waitFor(1000);
        long forward = lastStatus().getLong("currentPosition");
        // Fast forward moves from near the start to at least 15 s.
        assertTrue(forward >= 15000);
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_REWIND);
        host.waitFor(1000);
        // Rewind moves back by more than 3 s from where fast forward left off.
        assertTrue(lastStatus().getLong("currentPosition") < forward - 3000);

        // The first action toggles play and pause, so from playing it pauses again.
        playerNotification().actions[0].actionIntent.send();
        host.pump();
        assertEquals(Arrays.asList("Play", "Stop"), actions());
    }

    @Test
    public void statusTextsPadMinutesAndSecondsAndShowHours() throws Exception {
        // 3725 s is 1 h 2 min 5 s, so the duration text shows hours as "01:02:05".
        playLocal(3725, 1);
        assertEquals("01:02:05", lastStatus().getString("durationText"));
        toNative("EXO_PLAYER_PAUSE_MUSIC");
        // Seeking while paused keeps the position at exactly 7 s, so the text is "00:07".
        toNative("EXO_PLAYER_SET_SEEK_MUSIC", "7000");
        host.waitFor(1100);
        assertEquals("00:07", lastStatus().getString("currentPositionText"));
    }

    @Test
    public void aSourceThatFailsOrHasNoKnownDurationSendsNoStatus() throws Exception {
        // A 404 source sends no status and ends in one stop event.
        toNative("EXO_PLAYER_PLAY_MUSIC", music(server.url("/missing.mp3"), false));
        host.waitFor(1500);
        assertTrue(host.sentToDart("EXO_PLAYER_STATUS_INFO").isEmpty());
        assertEquals(1, host.sentToDart("EXO_PLAYER_STOPPED").size());

        // 5000 zero bytes give no known duration. The notification still appears, but no status is
        // sent.
        String noise = server.serve("/noise.mp3", new byte[5000], 0);
        toNative("EXO_PLAYER_PLAY_MUSIC", music(noise, false));
        host.waitFor(2500);
        assertNotNull(playerNotification());
        assertTrue(host.sentToDart("EXO_PLAYER_STATUS_INFO").isEmpty());
    }
}
