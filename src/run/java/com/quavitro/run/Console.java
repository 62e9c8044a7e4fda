/*
 * Reads commands from standard input one line at a time and passes each to handle. handle drives
 * Host, which runs the app under Robolectric. After each line, report prints what changed: service
 * events, started activities, calls to Dart, notifications posted or cancelled, and new log lines.
 * shown, logsSeen and inPip carry state from one report or line to the next. A line that throws
 * prints an error and the loop goes on. The loop ends when input ends.
 */
package com.quavitro.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;

import com.quavitro.MainActivity;
import com.quavitro.onesignal.OneSignalService;

import io.flutter.plugins.videoplayer.VideoPlayerInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The start's console: the app under Robolectric, one call or event a line from standard input,
 * and after each line what the app did meanwhile. It plays the Dart half and the system.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Only log items with these tags are printed; the others are still counted past by logsSeen.
     */
    private static final List<String> LOG_TAGS = Arrays.asList("MobileAds", "AppOpenManager");
    private final Host host = new Host();
    /**
     * Notifications active at the last report, by id, used to find which ones were posted or
     * cancelled since.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Index of the first ShadowLog item not yet looked at; the log only grows, so each report
     * continues from here.
     */
    private int logsSeen = 0;
    /**
     * Whether the activity has already been told it is in picture-in-picture, so the loop can
     * detect the app entering it on its own.
     */
    private boolean inPip = false;

    @Test
    public void run() throws Exception {
        Path storage = Paths.get("target", "device", "storage").toAbsolutePath();
        Files.createDirectories(storage);
        host.start(storage);
        System.out.println("started: MainActivity; external storage at " + storage);
        // Prints what happened during startup before the first line is read.
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo or a report.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                handle(line);
                // If the activity now reports picture-in-picture but the console has not recorded
                // it, the change is announced and delivered through pip(true).
                if (!inPip && host.activity.get().isInPictureInPictureMode()) {
                    System.out.println("activity entered picture-in-picture");
                    pip(true);
                }
            } catch (Exception e) {
                // Any exception from a line, including a malformed command, is printed and the
                // loop moves on; report still runs.
                System.out.println("error: " + e);
            }
            report();
        }
    }

    private void handle(String line) throws Exception {
        // At most three parts, so a JSON argument array keeps its spaces. For example, to_native
        // open ["a b"] gives to_native, open and ["a b"].
        String[] parts = line.split(" ", 3);
        // Everything after the first space, or empty when the line has none.
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
        Context app = host.app;
        switch (parts[0]) {
            case "to_native":
            // The command word itself is the channel name passed to host.call, and parts[1] is the
            // method.
            case "adblock":
                List<String> arguments = new ArrayList<>();
                if (parts.length > 2) {
                    JSONArray array = new JSONArray(parts[2]);
                    // Each element is turned into a string with getString. With no third part, the
                    // call gets an empty list.
                    for (int i = 0; i < array.length(); i++) arguments.add(array.getString(i));
                }
                System.out.println("reply: " + host.call(parts[0], parts[1], arguments));
                break;
            case "wait":
                host.waitFor(Long.parseLong(rest));
                break;
            case "pip":
                // Any word other than "on" leaves picture-in-picture.
                pip(rest.equals("on"));
                break;
            case "notification-tap":
                host.launch(new Intent(app, MainActivity.class).putExtra("onClickNotification", true));
                // Prints null when the app stored nothing under that key.
                Object flag = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getAll().get("flutter.onClickNotification");
                System.out.println("flutter.onClickNotification = " + flag);
                break;
            case "background":
                host.background();
                break;
            case "foreground":
                host.foreground();
                break;
            case "media":
                // Any word other than play, pause or ff, including none, sends rewind.
                int key = rest.equals("play") ? KeyEvent.KEYCODE_MEDIA_PLAY
                        : rest.equals("pause") ? KeyEvent.KEYCODE_MEDIA_PAUSE
                        : rest.equals("ff") ? KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        : KeyEvent.KEYCODE_MEDIA_REWIND;
                host.mediaButton(key);
                break;
            case "notification-action":
                fireAction(rest);
                break;
            case "push":
                app.startService(new Intent(app, OneSignalService.class).putExtra("payload", rest));
                host.pump();
                break;
            case "pushes":
                printPushes();
                break;
            case "install":
                PackageInfo installed = new PackageInfo();
                installed.packageName = rest;
                shadowOf(app.getPackageManager()).installPackage(installed);
                System.out.println("installed " + rest);
                break;
            case "media-info":
                String[] words = rest.split(" ");
                // The last two words are the key and the value, and the words before them, joined
                // again with spaces, form the path. For example, Music/a b.mp3 duration 5000 gives
                // the absolute path of "Music/a b.mp3", duration and 5000.
                String path = new File(String.join(" ", Arrays.copyOf(words, words.length - 2))).getAbsolutePath();
                String value = words[words.length - 1];
                // Any key other than duration is taken as a frame time and adds a 16x9 frame at
                // that time.
                if (words[words.length - 2].equals("duration")) {
                    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, value);
                } else {
                    ShadowMediaMetadataRetriever.addFrame(path, Long.parseLong(value), Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
                }
                break;
            case "video":
                // rest is the VideoInfo JSON; pump then runs the services that openVideo started.
                VideoPlayerInstance.getInstance().openVideo(host.activity.get(), rest);
                host.pump();
                break;
            default:
                System.out.println("unknown line; see the README for the console's lines");
        }
    }

    /** The system moves the activity into or out of picture-in-picture and tells it. */
    private void pip(boolean on) {
        MainActivity activity = host.activity.get();
        // The shadow's field is set so that isInPictureInPictureMode reports the new state, and
        // inPip is recorded before the callback runs.
        Host.set(ShadowActivity.class, shadowOf(activity), "isInPictureInPictureMode", on);
        inPip = on;
        activity.onPictureInPictureModeChanged(on, activity.getResources().getConfiguration());
        host.pump();
    }

    /** The Dart half reads the kept pushes, as it would through sqflite. */
    private void printPushes() {
        // When the file does not exist, nothing is opened or created and "0 pushes kept" is
        // printed.
        File file = host.app.getDatabasePath("QuaviTro_sqflite.db");
        int count = 0;
        if (file.exists()) {
            try (SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor rows = database.rawQuery("SELECT id, notificationType, createdAt, payload FROM tablenotifications", null)) {
                for (; rows.moveToNext(); count++) {
                    System.out.println("push id=" + rows.getLong(0) + " notificationType=" + rows.getInt(1)
                            + " createdAt=" + rows.getLong(2) + " payload=" + rows.getString(3));
                }
            }
        }
        System.out.println(count + " pushes kept");
    }

    private void fireAction(String name) throws PendingIntent.CanceledException {
        // Searches the notifications as of the last report. Only the first action whose intent
        // action matches exactly, or whose title matches ignoring case, is sent.
        for (Notification notification : shown.values()) {
            if (notification.actions == null) continue;
            for (Notification.Action action : notification.actions) {
                String intentAction = shadowOf(action.actionIntent).getSavedIntent().getAction();
                if (name.equals(intentAction) || name.equalsIgnoreCase(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    host.pump();
                    return;
                }
            }
        }
        System.out.println("no posted notification has the action " + name);
    }

    /** Prints what happened since the last report. */
    private void report() {
        // Holds the list's lock while printing and clearing, so nothing added in between is
        // dropped unprinted.
        synchronized (host.serviceLog) {
            for (String event : host.serviceLog) System.out.println(event);
            host.serviceLog.clear();
        }
        Intent started;
        // Draining the queue reports each started activity exactly once.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + Host.describe(started));
        }
        synchronized (host.toDart) {
            for (Object[] call : host.toDart) System.out.println("to_flutter " + call[1] + ": " + call[2]);
            host.toDart.clear();
        }
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
            // A different Notification object under the same id is printed as posted again, so
            // updates show; the same object is not repeated.
            if (shown.get(posted.getId()) != posted.getNotification()) {
                System.out.println("notification " + posted.getId() + " posted: " + describe(posted.getNotification()));
            }
        }
        // Ids present at the last report but missing now are reported as cancelled.
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) System.out.println("notification " + id + " cancelled");
        }
        shown.clear();
        shown.putAll(now);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // logsSeen moves past every item, whether printed or not, so no item is printed twice.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (LOG_TAGS.contains(item.tag)) System.out.println(item.tag + ": " + item.msg);
        }
    }

    /**
     * Builds a one-line summary: channel, title and text, then progress, action titles, compact
     * action indices, ongoing flag and large icon when present.
     */
    static String describe(Notification notification) {
        Bundle extras = notification.extras;
        StringBuilder text = new StringBuilder("channel=" + notification.getChannelId()
                + " title=\"" + extras.getCharSequence(Notification.EXTRA_TITLE)
                + "\" text=\"" + extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        // A missing max reads as 0, so progress appears only for a positive max. For example,
        // progress 30 of max 100 prints progress=30/100.
        if (extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            text.append(" progress=").append(extras.getInt(Notification.EXTRA_PROGRESS)).append('/').append(extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        List<String> actions = new ArrayList<>();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) actions.add(String.valueOf(action.title));
        }
        text.append(" actions=").append(actions);
        int[] compact = extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS);
        if (compact != null) text.append(" compact=").append(Arrays.toString(compact));
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) text.append(" ongoing");
        if (notification.getLargeIcon() != null) text.append(" largeIcon");
        return text.toString();
    }
}
