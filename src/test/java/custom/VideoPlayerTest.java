/*
 * Checks the video player path end to end. openVideo takes a JSON description, the stream is
 * fetched from a local test server with the given headers, and VideoPlayerService posts
 * notification 2021 on channel VIDEO_PLAYER_2020, runs in the foreground and follows a
 * media-button pause. Other tests cover a restart with no intent, opening twice, a payload missing
 * a field, and music playback taking notification 2020 while the video keeps 2021.
 */
package custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import com.quavitro.TestServer;
import com.quavitro.run.Host;

import io.flutter.plugins.videoplayer.VideoPlayerInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    @Rule
    public final Host host = new Host();
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Opens the video on the host's current activity and pumps the host before any assert runs.
     */
    private void open(JSONObject videoInfo) {
        VideoPlayerInstance.getInstance().openVideo(host.activity.get(), videoInfo.toString());
        host.pump();
    }

    private Notification notification(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Collects the titles of the notification's action buttons in order, for comparing with a
     * list.
     */
    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) titles.add(String.valueOf(action.title));
        return titles;
    }

    @Test
    public void openedVideoGetsItsNotificationMediaSessionAndForegroundService() throws Exception {
        String uri = server.serve("/clip.wav", TestServer.wav(30, 100), 0);
        open(new JSONObject().put("headers", new JSONObject().put("X-Video", "v1")).put("uri", uri).put("videoId", "vid")
                .put("videoName", "Clip").put("imageUrl", "").put("channelName", "Channel").put("isLocal", false));
        // The request may arrive later, so the test waits up to 2000 ms for the server to record
        // it.
        assertTrue(host.waitUntil(() -> server.requests.containsKey("/clip.wav"), 2000));

        assertEquals("v1", server.requests.get("/clip.wav").getFirst("X-Video"));
        Notification notification = notification(2021);
        assertEquals("VIDEO_PLAYER_2020", notification.getChannelId());
        assertEquals("Clip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Channel", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // While the video plays, the only action is Pause, and it is the one shown in compact view
        // at index 0.
        assertEquals(Arrays.asList("Pause"), actions(notification));
        assertArrayEquals(new int[] {0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        VideoPlayerService service = host.service(VideoPlayerService.class);
        assertEquals(2021, shadowOf(service).getLastForegroundNotificationId());

        // A pause key sent through the media session turns the single action into Play.
        host.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(Arrays.asList("Play"), actions(notification(2021)));

        // Removing the task ends the foreground state.
        service.onTaskRemoved(null);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSecondVideoReplacesTheFirstAndARestartWithNoneStops() throws Exception {
        // A start with a null intent, as when the system restarts a sticky service, makes the
        // service stop itself.
        VideoPlayerService restarted = Robolectric.buildService(VideoPlayerService.class, null).create().startCommand(0, 1).get();
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        JSONObject video = new JSONObject().put("headers", new JSONObject()).put("uri", server.serve("/clip.wav", TestServer.wav(30, 100), 0))
                .put("videoId", "vid").put("videoName", "Clip").put("imageUrl", "").put("channelName", "Channel").put("isLocal", false);
        open(video);
        open(video);
        // Opening a second video still leaves exactly one receiver for media-button intents.
        assertEquals(1, host.receiversFor(Intent.ACTION_MEDIA_BUTTON));
    }

    @Test
    public void fieldsAfterAMissingOneKeepTheirDefaults() throws Exception {
        // imageUrl is absent here. The asserts show that channelName and isLocal keep their
        // defaults (empty text and false), while videoName is still read.
        open(new JSONObject().put("headers", new JSONObject().put("X-Video", "v2")).put("uri", server.serve("/clip.wav", TestServer.wav(30, 100), 0))
                .put("videoId", "vid").put("videoName", "Clip").put("channelName", "Channel").put("isLocal", true));

        Notification notification = notification(2021);
        assertEquals("Clip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(host.waitUntil(() -> server.requests.containsKey("/clip.wav"), 2000));
        // The headers were sent, so the item was streamed as remote although isLocal was true.
        assertEquals("isLocal stayed false: the stream was asked for with the headers", "v2", server.requests.get("/clip.wav").getFirst("X-Video"));
        // The service still starts despite the missing field.
        assertNotNull(host.service(VideoPlayerService.class));
    }

    @Test
    public void musicTakesItsNotificationFromTheVideoPlayerOverToItsOwn() throws Exception {
        open(new JSONObject().put("headers", new JSONObject()).put("uri", server.serve("/clip.wav", TestServer.wav(30, 100), 0))
                .put("videoId", "vid").put("videoName", "Clip").put("imageUrl", "").put("channelName", "Channel").put("isLocal", false));
        File tone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "tone.wav");
        Files.write(tone.toPath(), TestServer.wav(30, 100));
        host.call("to_native", "EXO_PLAYER_PLAY_MUSIC", Collections.singletonList(new JSONObject().put("imageUrl", "").put("name", "Tone")
                .put("channel", "Artist").put("uri", tone.getPath()).put("videoId", "t1").put("isLocal", true).put("header", "{}").toString()));
        // Music playback posts its own notification 2020, and the test waits up to three seconds
        // until its first action is Pause.
        assertTrue(host.waitUntil(() -> notification(2020) != null && notification(2020).actions[0].title.equals("Pause"), 3000));

        // Firing the first action (Pause) on the video notification pauses only the video, so the
        // music notification keeps Pause.
        notification(2021).actions[0].actionIntent.send();
        host.pump();
        assertEquals(Arrays.asList("Play"), actions(notification(2021)));
        assertEquals("the music notification follows its own player", "Pause", notification(2020).actions[0].title.toString());
    }
}
