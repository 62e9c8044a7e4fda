package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;

import c.c.b.b.i2.i0;
import c.c.b.b.l2.j0;
import c.c.b.b.t1;
import c.c.b.b.x0;

import com.google.android.exoplayer2.upstream.t;

import custom.CustomPlayerNotificationManager;
import custom.MediaReceiver;
import custom.MediaSessionCallback;
import custom.PlayerNotificationAdapter;
import custom.VideoInfo;
import custom.VideoPlayerConstants;
import custom.VideoPlayerService;

/**
 * Process-wide holder of the Flutter video player's player, its notification manager and media
 * session, so the music player and VideoPlayerService can reach them.
 */
public class VideoPlayerInstance {
    private static VideoPlayerInstance instance;
    private t1 exoPlayer;
    private CustomPlayerNotificationManager playerNotificationManager;
    private MediaSessionCompat mediaSession;
    private MediaReceiver mediaReceiver;
    private boolean appClosed = false;

    /**
     * Lazily created under the class lock, so there is one instance per process. Host.endProcess
     * resets this field to end a simulated process.
     */
    public static synchronized VideoPlayerInstance getInstance() {
        if (instance == null) {
            instance = new VideoPlayerInstance();
        }
        return instance;
    }

    public t1 getExoPlayer() {
        return exoPlayer;
    }

    public CustomPlayerNotificationManager getPlayerNotificationManager() {
        return playerNotificationManager;
    }

    public void setAppClosed(boolean appClosed) {
        this.appClosed = appClosed;
    }

    /**
     * Opens the video that the VideoInfo JSON describes, with its notification, media session and
     * foreground service. Local files are read directly, streams over HTTP with the VideoInfo headers.
     */
    public void openVideo(Activity activity, String videoInfoJson) {
        Context context = activity.getApplicationContext();
        VideoInfo info = new VideoInfo(videoInfoJson);

        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does no harm, so every open may create it again. With its sound set to null, the
        // channel posts silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(VideoPlayerConstants.channelId, "Video Player", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // One video at a time: the one playing before is released with its session and receiver,
        // and its notification taken away.
        if (exoPlayer != null) {
            // Runs only when an earlier call created a player; the first call skips it. The old
            // objects are released before the fields below are overwritten, since afterwards
            // nothing refers to them.
            playerNotificationManager.c(null);
            exoPlayer.release();
            mediaSession.release();
            // Unregistered on the application context, the same context that registered it in the
            // earlier call.
            context.unregisterReceiver(mediaReceiver);
        }
        exoPlayer = new t1.b_2(context).a();
        i0.b_2 mediaSourceFactory = info.isLocal()
                ? new i0.b_2(new t(context, j0.a(context, "com.quavitro")))
                : new i0.b_2(info.createDataSourceFactory(context));
        exoPlayer.a(mediaSourceFactory.a(x0.a(Uri.parse(info.getUri()))));

        playerNotificationManager = new CustomPlayerNotificationManager(context, VideoPlayerConstants.channelId,
                VideoPlayerConstants.notificationId, new PlayerNotificationAdapter(context, info, activity), null, null);

        mediaSession = new MediaSessionCompat(context, VideoPlayerConstants.channelId);
        mediaSession.a(new MediaSessionCallback(exoPlayer));
        mediaReceiver = new MediaReceiver(mediaSession);
        // The receiver stays registered until the next openVideo. This class unregisters it
        // nowhere else.
        context.registerReceiver(mediaReceiver, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        playerNotificationManager.a(mediaSession.b());

        playerNotificationManager.c(exoPlayer);
        exoPlayer.I();
        exoPlayer.c(true);

        // Started last, so this class's getters already return the new video's player and
        // notification manager when the service starts.
        context.startService(new Intent(context, VideoPlayerService.class));
    }
}
