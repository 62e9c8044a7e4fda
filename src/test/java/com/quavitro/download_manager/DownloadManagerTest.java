/*
 * Runs downloads end to end against a local TestServer. Tasks are sent as JSON on the to_native
 * channel, and the test then polls the downloading and downloaded lists, the saved files,
 * notifications and events sent to Dart until the expected state appears. It covers saving with
 * and without a length header, covers, queueing, stopping, a process restart, deleting,
 * broken-file checks, service shutdown and failed links. As the checked paths show, type 1 is
 * audio saved as .mp3 under Music and type 0 is video saved as .mp4 under Movies.
 */
package com.quavitro.download_manager;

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
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.quavitro.ApplicationLifeCycleService;
import com.quavitro.MainActivity;
import com.quavitro.TestServer;
import com.quavitro.run.Host;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * This is the folder, under each public directory, where saved downloads and covers are looked
     * for.
     */
    private static final String APP_FOLDER = "\u015eark\u0131 Evreni";

    @Rule
    public final Host host = new Host();
    @Rule
    public final TestServer server = new TestServer();

    /**
     * Seeding with the size makes the content repeatable per size, so the saved file can be
     * compared byte for byte.
     */
    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static String task(String videoId, String link, int type) throws Exception {
        JSONObject music = new JSONObject().put("videoId", videoId).put("videoName", "Song " + videoId).put("duration", "60")
                .put("imageUrl", link.replaceAll("/[^/]*$", "/cover.png")).put("channelName", "Channel");
        return new JSONObject().put("downloadUniqueId", "u-" + videoId).put("downloadLink", link)
                .put("headers", new JSONObject().put("X-Token", "secret").toString()).put("videoId", videoId)
                .put("videoName", "Song " + videoId).put("music", music).put("downloadType", type).toString();
    }

    /**
     * Every to_native reply is a JSON string, so it is parsed here.
     */
    private JSONObject toNative(String method, String... arguments) throws Exception {
        return new JSONObject((String) host.call("to_native", method, Arrays.asList(arguments)));
    }

    private void download(String videoId, String link, int type) throws Exception {
        // A code of -1 is the reply for an accepted download task.
        assertEquals(-1, toNative("DOWNLOAD_FILE", task(videoId, link, type)).getInt("code"));
    }

    /**
     * Returns null when the task is not listed. Checked exceptions are wrapped so this can be used
     * inside waitUntil lambdas.
     */
    private JSONObject downloading(String videoId) {
        try {
            JSONArray tasks = toNative("GET_DOWNLOADING_FILES").getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                if (tasks.getJSONObject(i).getString("videoId").equals(videoId)) return tasks.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean hasStatus(String videoId, DownloadState state) {
        JSONObject task = downloading(videoId);
        // optInt gives 0 when downloadStatus is absent, so a missing field is read as status code
        // 0.
        return task != null && task.optInt("downloadStatus") == state.getCode();
    }

    private int countStatus(DownloadState state) throws Exception {
        JSONArray tasks = toNative("GET_DOWNLOADING_FILES").getJSONArray("tasks");
        int count = 0;
        // The count is taken from one snapshot of the list, so tasks that change state in the
        // meantime are counted as they were.
        for (int i = 0; i < tasks.length(); i++) if (tasks.getJSONObject(i).getInt("downloadStatus") == state.getCode()) count++;
        return count;
    }

    private static File saved(String type, String name) {
        // Builds the path as public directory, then the app folder, then name. For example,
        // Music/<folder>/Song a1.mp3.
        return new File(new File(Environment.getExternalStoragePublicDirectory(type), APP_FOLDER), name);
    }

    private JSONArray savedFiles() throws Exception {
        return toNative("GET_DOWNLOADED_FILES").getJSONArray("savedFiles");
    }

    private Notification notification(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String text(Notification notification) {
        // String.valueOf turns a notification without text into "null", so comparing it to an
        // expected text simply fails instead of throwing.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean isSaved(String videoId) {
        try {
            // This matches on the serialised JSON. The closing quote keeps "a1" from matching a
            // saved "a10".
            return savedFiles().toString().contains("\"videoId\":\"" + videoId + "\"");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops an audio download; true once its partial file is gone. */
    private boolean stop(String videoId) throws Exception {
        // Stopping answers -1 whether or not the id is known.
        assertEquals(-1, toNative("STOP_DOWNLOAD_FILE", "u-" + videoId).getInt("code"));
        // Only the .mp3 path is checked, so this helper fits type 1 (audio) tasks. It waits up to
        // 10 s.
        return host.waitUntil(() -> !saved(Environment.DIRECTORY_MUSIC, "Song " + videoId + ".mp3").exists(), 10000);
    }

    @Test
    public void downloadSavesTheAudioAndItsCoverNotifiesAndRecordsIt() throws Exception {
        byte[] song = bytes(50000);
        server.serve("/cover.png", bytes(300), 0);
        // A pause of 5 ms before each 1 KiB chunk stretches 50000 bytes over 49 chunks, about 245
        // ms, so progress events are sent along the way.
        download("a1", server.serve("/song", song, 5), 1);

        // Waiting on the saved list, not on the file, makes sure the download is recorded as well
        // as written.
        assertTrue(host.waitUntil(() -> isSaved("a1"), 10000));
        assertArrayEquals(song, Files.readAllBytes(saved(Environment.DIRECTORY_MUSIC, "Song a1.mp3").toPath()));
        // Covers are saved in a hidden .images folder beside the audio, named after the videoId.
        assertEquals(300, saved(Environment.DIRECTORY_MUSIC, ".images/a1.png").length());
        // The headers given in the task reach the server with the file request.
        assertEquals("secret", server.requests.get("/song").getFirst("X-Token"));
        assertTrue(host.waitUntil(() -> !host.sentToDart("DOWNLOAD_MANAGER_INFO").isEmpty(), 2000));
        List<Object> events = host.sentToDart("DOWNLOAD_MANAGER_INFO");
        // The last progress event for a finished file reports 100 percent.
        assertEquals(100, new JSONObject((String) events.get(events.size() - 1)).getInt("downloadedFilePercent"));
        // The notification with id 1453 carries the count of finished files in its text.
        assertTrue(host.waitUntil(() -> "1 Adet dosya indirildi".equals(text(notification(1453))), 5000));
        // A settings file in the external storage root keeps separate audios and videos arrays of
        // finished downloads.
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".quavitro.settings").toPath())));
        assertEquals("a1", settings.getJSONArray("audios").getJSONObject(0).getString("videoId"));
        assertEquals(0, settings.getJSONArray("videos").length());
    }

    @Test
    public void aSongAndCoverSentWithoutALengthAreSaved() throws Exception {
        byte[] song = bytes(30000);
        server.serveWithoutLength("/cover.png", bytes(300));
        download("c1", server.serveWithoutLength("/song", song), 1);

        assertTrue(host.waitUntil(() -> isSaved("c1"), 10000));
        // With no length header, the recorded fileSize still equals the 30000 bytes actually
        // written.
        assertEquals(30000, savedFiles().getJSONObject(0).getInt("fileSize"));
        assertArrayEquals(song, Files.readAllBytes(saved(Environment.DIRECTORY_MUSIC, "Song c1.mp3").toPath()));
        assertEquals(300, saved(Environment.DIRECTORY_MUSIC, ".images/c1.png").length());
        // A chunked response must not be treated as a failure.
        assertTrue(host.sentToDart("DOWNLOAD_MANAGER_ERROR").isEmpty());
    }

    @Test
    public void twoDownloadsQueuedTogetherBothFinish() throws Exception {
        // A slow audio and a fast video are queued back to back, so they run at the same time.
        download("a2", server.serve("/a2", bytes(40000), 5), 1);
        download("v2", server.serve("/v2", bytes(60000), 0), 0);

        assertTrue(host.waitUntil(() -> isSaved("a2") && isSaved("v2"), 10000));
        assertEquals(60000, saved(Environment.DIRECTORY_MOVIES, "Song v2.mp4").length());
        // The task carries an imageUrl, but a video (type 0) saves no cover.
        assertFalse("no cover for a video", saved(Environment.DIRECTORY_MUSIC, ".images/v2.png").exists());
        // Both finished files are counted in the same notification.
        assertTrue(host.waitUntil(() -> "2 Adet dosya indirildi".equals(text(notification(1453))), 5000));
    }

    @Test
    public void stopEndsARunningDownloadAndDeletesItsPartialFile() throws Exception {
        // Stopping an unknown id is accepted and changes nothing.
        assertEquals(-1, toNative("STOP_DOWNLOAD_FILE", "u-none").getInt("code"));
        // 400000 bytes at 10 ms per KiB take 391 chunks, about 3.9 s, so the transfer is still
        // running when the test stops it.
        download("s1", server.serve("/slow", bytes(400000), 10), 1);
        File partial = saved(Environment.DIRECTORY_MUSIC, "Song s1.mp3");
        // Waiting for the first bytes makes sure the stop below hits a running download with a
        // partial file.
        assertTrue(host.waitUntil(() -> partial.length() > 0, 10000));
        assertEquals(-1, toNative("STOP_DOWNLOAD_FILE", "u-none").getInt("code"));
        // Stopping an unknown id a second time leaves the real task downloading.
        assertEquals(DownloadState.downloading.getCode(), downloading("s1").getInt("downloadStatus"));

        assertTrue(stop("s1"));
        // The short wait gives a stop-caused error event time to arrive; none is expected.
        host.waitFor(500);
        assertTrue(host.sentToDart("DOWNLOAD_MANAGER_ERROR").isEmpty());
    }

    @Test
    public void downloadingFilesListsStatusAndPercent() throws Exception {
        download("p1", server.serve("/slow", bytes(400000), 10), 1);
        // The percent rises above 0 only once some bytes have arrived, and the slow serving keeps
        // it below 100 for a while.
        assertTrue(host.waitUntil(() -> downloading("p1").optInt("downloadedFilePercent") > 0, 10000));

        JSONObject task = downloading("p1");
        assertEquals(DownloadState.downloading.getCode(), task.getInt("downloadStatus"));
        assertTrue(task.getInt("downloadedFilePercent") < 100);
        assertEquals("u-p1", task.getString("downloadUniqueId"));
        // Stopping here keeps the slow transfer from outliving the test.
        stop("p1");
    }

    @Test
    public void downloadedFilesAreListedAlsoAfterTheAppStartsAgain() throws Exception {
        download("d1", server.serve("/d1", bytes(1000), 0), 1);
        assertTrue(host.waitUntil(() -> isSaved("d1"), 10000));
        assertEquals("d1", savedFiles().getJSONObject(0).getString("videoId"));

        // The storage path is read before the process ends so that the new start reuses the same
        // files.
        Path storage = Environment.getExternalStorageDirectory().toPath();
        host.endProcess();
        host.start(storage);
        assertEquals(1, savedFiles().length());
        assertEquals("d1", savedFiles().getJSONObject(0).getString("videoId"));
    }

    @Test
    public void deletingADownloadedFileRemovesItAndItsEntryOnly() throws Exception {
        download("k1", server.serve("/k1", bytes(1000), 0), 1);
        download("k2", server.serve("/k2", bytes(1000), 0), 1);
        assertTrue(host.waitUntil(() -> isSaved("k1") && isSaved("k2"), 10000));

        // The arguments are the videoId and the type ("1" for audio). The reply carries the
        // remaining saved files.
        JSONArray left = toNative("DELETE_DOWNLOADED_FILE", "k1", "1").getJSONArray("savedFiles");
        assertEquals(1, left.length());
        assertEquals("k2", left.getJSONObject(0).getString("videoId"));
        assertFalse(saved(Environment.DIRECTORY_MUSIC, "Song k1.mp3").exists());
        assertTrue(saved(Environment.DIRECTORY_MUSIC, "Song k2.mp3").exists());
    }

    @Test
    public void audioIsBrokenWithoutAReadableDuration() throws Exception {
        String good = saved(Environment.DIRECTORY_MUSIC, "good.mp3").getPath();
        // The shadow returns this duration only for this path. 60000 ms matches the 60 s passed
        // below.
        ShadowMediaMetadataRetriever.addMetadata(good, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        assertFalse(toNative("CHECK_IS_FILE_BROKEN", "1", good, "60").getBoolean("isBroken"));
        // A path with no metadata has no readable duration, so it counts as broken.
        assertTrue(toNative("CHECK_IS_FILE_BROKEN", "1", saved(Environment.DIRECTORY_MUSIC, "missing.mp3").getPath(), "60").getBoolean("isBroken"));
    }

    @Test
    public void videoIsBrokenWithoutAFrameAtNinetyPercentAndOtherTypesNever() throws Exception {
        String good = saved(Environment.DIRECTORY_MOVIES, "good.mp4").getPath();
        // The frame sits at 54000000 µs, that is 54 s, which is 90 % of 60 s, so the 60 s check
        // finds it. For 50 s the check looks at 45 s, finds no frame, and reports broken. "sixty"
        // cannot be parsed and is also broken. Type 2 is never broken, even for a missing path.
        ShadowMediaMetadataRetriever.addFrame(good, 54000000, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertFalse(toNative("CHECK_IS_FILE_BROKEN", "0", good, "60").getBoolean("isBroken"));
        assertTrue(toNative("CHECK_IS_FILE_BROKEN", "0", good, "50").getBoolean("isBroken"));
        assertTrue(toNative("CHECK_IS_FILE_BROKEN", "0", good, "sixty").getBoolean("isBroken"));
        assertFalse(toNative("CHECK_IS_FILE_BROKEN", "2", "/nowhere", "60").getBoolean("isBroken"));
    }

    @Test
    public void downloadServiceIsStoppedOnceAllTasksAreFinished() throws Exception {
        // Starting the service on its own, with no tasks queued, sets up the case where it should
        // be shut down.
        host.app.startService(new Intent(host.app, DownloadManager.class));
        host.pump();
        assertNotNull(host.service(DownloadManager.class));
        host.launch(new Intent(host.app, MainActivity.class));
        // Launching MainActivity stops an idle download service.
        assertNull("stopped by MainActivity's start", host.service(DownloadManager.class));

        File wav = saved(Environment.DIRECTORY_MUSIC, "tone.wav");
        wav.getParentFile().mkdirs();
        // A local 3 s WAV lets playback start without the network.
        Files.write(wav.toPath(), TestServer.wav(3, 8000));
        host.app.startService(new Intent(host.app, DownloadManager.class));
        host.pump();
        assertNotNull(host.service(DownloadManager.class));
        JSONObject music = new JSONObject().put("imageUrl", "").put("name", "Tone").put("channel", "Channel").put("uri", wav.getPath())
                .put("videoId", "t1").put("isLocal", true).put("header", "{}");
        // Playing music brings up ApplicationLifeCycleService. Its check then stops the idle
        // download service.
        toNative("EXO_PLAYER_PLAY_MUSIC", music.toString());
        assertTrue(host.waitUntil(() -> host.service(ApplicationLifeCycleService.class) != null, 2000));
        assertNull("stopped by ApplicationLifeCycleService's check", host.service(DownloadManager.class));
    }

    @Test
    public void atMostFourDownloadsRunAtOnce() throws Exception {
        byte[] slow = bytes(400000);
        // Five slow tasks each take about 3.9 s, long enough to observe the limit on running
        // downloads.
        for (int i = 1; i <= 5; i++) download("f" + i, server.serve("/f" + i, slow, 10), 1);
        assertTrue(host.waitUntil(() -> {
            try {
                return countStatus(DownloadState.downloading) == 4;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        // With four running, the fifth waits.
        assertEquals(1, countStatus(DownloadState.waiting));

        // Stopping one download frees a slot, so the waiting task starts.
        stop("f1");
        assertTrue(host.waitUntil(() -> hasStatus("f5", DownloadState.downloading), 10000));
        // The remaining tasks are stopped so no transfers outlive the test.
        for (int i = 2; i <= 5; i++) stop("f" + i);
    }

    @Test
    public void progressCountsLeaveOutFailedTasks() throws Exception {
        download("g1", server.serve("/g1", bytes(400000), 10), 1);
        // "/missing" is never served, so the server answers 404 and the task ends in error.
        download("g2", server.url("/missing"), 1);
        assertTrue(host.waitUntil(() -> hasStatus("g2", DownloadState.error), 10000));

        // The notification with id 1111 shows "0 / 1": the failed task is left out of the total,
        // so only the running one counts.
        assertTrue(host.waitUntil(() -> "0 / 1".equals(text(notification(1111))), 5000));
        assertEquals(1, notification(1111).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        stop("g1");
    }

    @Test
    public void aFailedLinkEndsInAnErrorWithNoFileLeft() throws Exception {
        int closedPort;
        // Binding an ephemeral port and closing it at once gives a port where connections are most
        // likely refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        download("e1", server.url("/missing"), 1);
        download("e2", "http://127.0.0.1:" + closedPort + "/song", 0);

        // Both the 404 and the refused connection produce one error event each.
        assertTrue(host.waitUntil(() -> host.sentToDart("DOWNLOAD_MANAGER_ERROR").size() == 2, 10000));
        assertTrue(host.sentToDart("DOWNLOAD_MANAGER_ERROR").toString().contains("u-e1"));
        assertFalse(isSaved("e1"));
        assertFalse(saved(Environment.DIRECTORY_MUSIC, "Song e1.mp3").exists());
        // A failed video leaves no partial file under Movies, just as a failed audio leaves none
        // under Music.
        assertFalse(saved(Environment.DIRECTORY_MOVIES, "Song e2.mp4").exists());
    }
}
