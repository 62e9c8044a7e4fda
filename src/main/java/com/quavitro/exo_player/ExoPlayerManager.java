/*
 * Process-wide player controller. A caller sets a context and a DownloadInfo source, then calls
 * play. play tears down any earlier session and, after a short delay, builds a fresh player,
 * notification manager, media session and media-button receiver, then loads the source from a URL
 * with JSON headers or from a local file. A progress runnable started by the constructor
 * reschedules itself every second and, while isPlaying is set, sends formatted position and
 * duration to Flutter over a method channel. stop halts the player, removes the notification and
 * the lifecycle service after 200 ms, and tells Flutter that playback stopped.
 */
package com.quavitro.exo_player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.j_2;

import c.c.b.b.g1;
import c.c.b.b.i1;
import c.c.b.b.i2.i0;
import c.c.b.b.i2.q0;
import c.c.b.b.j1;
import c.c.b.b.k2.k;
import c.c.b.b.l2.j0;
import c.c.b.b.o0;
import c.c.b.b.t1;
import c.c.b.b.v1;
import c.c.b.b.x0;

import com.google.android.exoplayer2.ui.l;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.v;
import com.google.android.exoplayer2.upstream.z;
import com.muzik.programi.R;
import com.quavitro.ApplicationLifeCycleService;
import com.quavitro.MainActivity;
import com.quavitro.player.status.ExoPlayerStatus;
import com.quavitro.result.DownloadInfo;
import com.quavitro.share.AppCodes;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.VideoPlayerInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExoPlayerManager {
    /**
     * Built lazily by getInstance, and one instance serves the whole process.
     */
    private static ExoPlayerManager instance;
    private static String notificationChannelId = "EXO_PLAYER_2020";
    public static int notificationId = AppCodes.NOTIFICATION_ID;
    /**
     * Must be set through setContext before play, which returns early while it is null.
     */
    Context context;
    public t1 player;
    public CustomNotificationManager notificationManager;
    public boolean isPlaying = false;
    /**
     * Null until setSource. stop(true) clears it, so a later play does nothing until a new source
     * is set.
     */
    private DownloadInfo source = null;
    public boolean isRepeating = false;
    /**
     * Copied from the player listener and sent in each status report.
     */
    private boolean playWhenReady = false;
    private MediaSessionCompat mediaSession;
    private MediaReceiver receiver;
    /**
     * play removes pendingPlay before posting a new one, so a superseded setup request never runs.
     */
    private final Handler playHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingPlay;

    private static String TAG = "ExoPlayer";

    static String getTag(){
        return TAG;
    }

    protected ExoPlayerManager(){
        // The progress loop starts here with no delay and, since it reposts itself, runs for the
        // life of the instance. progressHandler is a field initializer, so it already exists when
        // this body runs.
        progressHandler.postDelayed(progressUpdater, 0);
    }

    /**
     * The unlocked null check skips locking once the instance exists. createInstance checks again
     * under the class lock, so two racing first callers still get one instance.
     */
    public static ExoPlayerManager getInstance(){
        if (instance == null){
            createInstance();
        }

        return instance;
    }

    private static synchronized void createInstance(){
        if (instance == null){
            instance = new ExoPlayerManager();
        }
    }

    public void setContext(Context ctx){
        this.context = ctx;
    }

    public void setSource(DownloadInfo source){
        this.source = source;
    }

    /**
     * Builds a network source whose HTTP data source gets the headers stored in the source as
     * JSON. The overriding method below creates a new data source object each time it is called
     * and passes every header pair to it.
     */
    private i0 buildUrlSource(){
        z.a_2 customHttpDataSourceFactory = new z.a_2(){
            @Override
            protected z a(z.f_2 requestProperties) {
                v dataSourceFactory =
                        new v(j0.a(context, context.getPackageName()));

                z httpDataSourceFactory =
                        dataSourceFactory.a();

                try{
                    // The source's HTTP request headers are a JSON object. A parse failure is
                    // logged and the factory is returned without extra headers.
                    JSONObject headerJson = new JSONObject(source.getHeaders());
                    // Each JSON key is a header name, and getString coerces non-string values to
                    // text.
                    Iterator<String> keys = headerJson.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        String value = headerJson.getString(key);
                        httpDataSourceFactory.a(key, value);
                        Log.e(getTag(), key + " - "+ value);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }




                return httpDataSourceFactory;
            }
        };

        Log.e(TAG, source.getPath());

        // The path is parsed as a URI as it stands, so it must already be a full URL. source must
        // be non-null here.
        return new i0.b_2(customHttpDataSourceFactory).a(x0.a(Uri.parse(source.getPath())));
    }

    private i0 buildFileSource(){

        // The user agent is built from the app_name string resource.
        t dataSourceFactory = new t(this.context,
                j0.a(this.context, this.context.getString(R.string.app_name)));

        i0.b_2 mediaSourceFactory = new i0.b_2(dataSourceFactory);

        Log.e(TAG, "PATH :"+ source.getPath());

        // Local sources are files, so the path is wrapped as a file URI instead of being
        // parsed as a URL.
        return mediaSourceFactory.a(x0.a(Uri.fromFile(new File(source.getPath()))));
    }

    /**
     * Using instanceId as the request code keeps pending intents for different instances apart.
     * FLAG_UPDATE_CURRENT refreshes the INSTANCE_ID extra on an existing matching one. setPackage
     * limits delivery to this app's own receivers.
     */
    private PendingIntent createActionPendingIntent(String action, Context context, int instanceId) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra("INSTANCE_ID", instanceId);
        return PendingIntent.getBroadcast(
                context, /* requestCode= */ instanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void setupPlayer(){

        // On API 26 and later the channel must exist before the notification manager posts to it,
        // so it is created first. Creating a channel whose id already exists is allowed.
        createNotificationChannel();

        // A new player, notification manager, media session and receiver are built on every play.
        // The earlier player and session are released and the earlier receiver unregistered here.
        if (player != null) player.release();
        if (mediaSession != null) mediaSession.release();
        if (receiver != null) context.unregisterReceiver(receiver);
        player = new t1.b_2(context).a();

        // The video id is passed as the adapter's image name, which names the cached icon file for
        // local sources.
        NotificationDescriptionAdapter descriptionAdapter = new NotificationDescriptionAdapter(
                context,
                source.getName(),
                source.getChannelName(),
                source.getImageUrl(),
                source.isLocal(),
                source.getVideoId(),
                source.getHeaders()
        );

        notificationManager = new CustomNotificationManager(
                this.context,
                notificationChannelId,
                notificationId,
                descriptionAdapter,
                new l.f_2() {
                    @Override
                    public void onNotificationCancelled(int notificationId, boolean dismissedByUser){
                       // A cancelled notification ends playback and also drops the source, so play
                       // needs setSource again afterwards.
                       stop(true);
                    }
                },
                new l.c_2() {
                    @Override
                    public Map<String, j_2.a_2> createCustomActions(Context context, int instanceId) {
                        Map<String, j_2.a_2> actionMap = new HashMap<>();

                        // Stop button.
                        j_2.a_2 stopAction =
                                new j_2.a_2(
                                        R.drawable.exo_notification_stop,
                                        context.getString(R.string.exo_controls_stop_description),
                                        createActionPendingIntent(
                                                "com.google.android.exoplayer.stop", context, instanceId));
                        actionMap.put("com.google.android.exoplayer.stop", stopAction);

                        return actionMap;
                    }

                    @Override
                    public void onCustomAction(i1 player, String action, Intent intent) { }

                    @Override
                    public List<String> getCustomActions(i1 player) {
                        List<String> list = new ArrayList<>();
                        list.add("com.google.android.exoplayer.stop");
                        return list;
                    }
                }
        );
        // Taken from isPlaying at setup time. On the play path, stop(false) has just cleared it,
        // so the else branch is the usual one.
        int state = 0;

        if(isPlaying) state = 3;
        else state = 2;

        // The notification id in text form doubles as the session tag.
        mediaSession = new MediaSessionCompat(context,  notificationId+"");
        mediaSession.a(3);
        mediaSession.a((PendingIntent) null);

        PlaybackStateCompat.b_2 playbackStateBuilder = new PlaybackStateCompat.b_2();
        playbackStateBuilder.a(822L);

        playbackStateBuilder.a(state,
                player.z(), 1.0f);

        mediaSession.a(playbackStateBuilder.a());

        // Session commands reach the player through MediaSessionCallback, which holds this player.
        MediaSessionCallback mediaSessionCallback = new MediaSessionCallback(player);
        mediaSession.a(mediaSessionCallback);

        c.c.b.b.d2.a.a_2 mediaSessionConnector = new c.c.b.b.d2.a.a_2(mediaSession);
        mediaSessionConnector.a(player);

        notificationManager.a(mediaSession.b());

        // The receiver passes media-button broadcasts to this session. It stays registered after
        // stop and is unregistered only when the next setup replaces it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        receiver = new MediaReceiver(mediaSession);
        context.registerReceiver(receiver, filter);

        notificationManager.b(0L);
        notificationManager.a(0L);
        notificationManager.b(false);
        notificationManager.c(false);
        notificationManager.a(0);
        // The video plugin's ExoPlayer is passed here. play passes this manager's own player
        // through the same method right after setup, and stop passes null.
        notificationManager.c(VideoPlayerInstance.getInstance().getExoPlayer());
        notificationManager.a(true);
        player.d(true);

        player.a(new i1.c_2() {

            @Override
            public void b(int state) {

            }

            @Override
            public void c(int state) { }

            @Override
            public void onPlayerError(o0 error) { }

            @Override
            public void a(int state) {
                j1.b(this, state);
            }

            @Override
            public void b(boolean playWhenReady, int reason) {
                j1.a(this, playWhenReady, reason);
            }

            @Override
            public void b(boolean shuffleModeEnabled) {
                j1.b(this, shuffleModeEnabled);
            }

            @Override
            public void a(v1 timeline, int reason) {
                j1.a(this, timeline, reason);
            }

            @Override
            public void a(boolean isLoading) { }

            @Override
            public void c(boolean isPlaying) { }

            @Override
            public void d(boolean isPlaying) {
                j1.a(this, isPlaying);
            }

            @Override
            public void a(v1 timeline, Object manifest, int reason) { }

            @Override
            public void a(x0 mediaItem, int reason) {
                j1.a(this, mediaItem, reason);
            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                // Kept so the progress loop can report it.
                ExoPlayerManager.this.playWhenReady = playWhenReady;
                // State 4 is the end of playback. With repeat on, it seeks to the start of window
                // 0 and plays again.
                if (playbackState == 4) {
                    if (isRepeating){
                        player.c(true);
                        player.a(0, 0L);
                    }else{
                        // Reaching the end without repeat also clears the source, so replaying
                        // needs a new setSource.
                        stop(true);
                    }
                } else if (playbackState == 3) {
                    if (playWhenReady){
                        player.c(true);
                    }else{
                        player.c(false);
                    }
                } else if (playbackState == 2) {
                    Log.e(getTag(), "ACTION_PAUSE");
                } else if (playbackState == 4) {
                    Log.e(getTag(), "ACTION_PLAY");
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                j1.a(this, playbackState);
            }

            @Override
            public void a(q0 trackGroups, k trackSelections) { }

            @Override
            public void a(g1 playbackParameters) { }

            @Override
            public void a() { }
        });
    }

    private Handler progressHandler = new Handler();
    /**
     * Each run reposts itself after 1000 ms on progressHandler's looper whether or not anything is
     * playing. Reports therefore arrive about once a second while isPlaying is set.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying){
                // The null checks cover the time before the first setup builds a player.
                long duration = player == null ? 0L : player.getDuration();
                long position = player == null ? 0L : player.z();

                // Reports wait until the player gives a positive duration, so none are sent while
                // it is zero or below.
                if(duration > 0){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ExoPlayerStatus status = new ExoPlayerStatus(formatTime(duration), formatTime(position), duration, position, playWhenReady);
                            // A channel object is made for each report on the main thread, so
                            // MainActivity.messenger must be set by then.
                            MethodChannel channel = new MethodChannel(MainActivity.messenger, "app.sarki.evreni/to_flutter");
                            channel.invokeMethod("EXO_PLAYER_STATUS_INFO", status.toJsonString());
                        }
                    });


                }
            }

            progressHandler.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Left-pads with zeros to the given length, and strings already that long are returned as they
     * are. Example: padNumber(7, 2) adds one '0' and gives "07", while padNumber(123, 2) gives
     * "123".
     */
    public String padNumber(int number, int length) {
        String numberStr = "" + number;
        if (numberStr.length() >= length) {
            return numberStr;
        }

        StringBuilder builder = new StringBuilder();
        while (builder.length() < length - numberStr.length()) {
            builder.append('0');
        }

        builder.append(numberStr);

        return builder.toString();
    }

    private String formatTime(long timeDuration){
        // Example: 3725000 ms gives 5 seconds, 2 minutes and 1 hour, formatted as "01:02:05".
        // 65000 ms gives "01:05" because the hour is 0. Hours wrap at 24, so 25 hours shows as
        // "01:00:00".
        long second = (int) (timeDuration / 1000) % 60;
        long minute = (timeDuration / (1000 * 60)) % 60;
        long hour = (timeDuration / (1000 * 60 * 60)) % 24;
        String sSecond = padNumber((int)second,2);
        String sMinute = padNumber((int)minute,2);
        String sHour = padNumber((int)hour,2);

        if (Integer.parseInt(sHour) == 0){
            return sMinute+":"+sSecond;
        }

        return sHour+":"+sMinute+":"+sSecond;
    }

    public void stop(boolean clearSource){
        // When not playing, this returns before anything else, so stop(true) keeps the source and
        // Flutter gets no stop message.
        if (!isPlaying) return;
        isPlaying = false;
        if (clearSource) source = null;

        try{
            if(player != null){
                player.D();
                player.c(false);
            }

            if (notificationManager != null) {
                // The delayed task passes null to the notification manager's c, cancels the
                // notification by id and stops the lifecycle service that play started.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notificationManager.c(null);
                        // This local NotificationManager shadows the field of the same name, but
                        // only inside this runnable.
                        NotificationManager notificationManager =
                                (NotificationManager) context.getSystemService(
                                        Context.NOTIFICATION_SERVICE
                                );
                        notificationManager.cancel(notificationId);

                        Intent intent = new Intent(context, ApplicationLifeCycleService.class);
                        context.stopService(intent);
                    }
                }, 200);
            }

        }catch(Exception ex){
            Log.e(TAG, ex.getMessage());
        }

        // Posted outside the try, so Flutter hears of the stop even when teardown throws.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MethodChannel channel = new MethodChannel(MainActivity.messenger, "app.sarki.evreni/to_flutter");
                channel.invokeMethod("EXO_PLAYER_STOPPED", null);
            }
        });

    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE
                );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(notificationChannelId, "M\u00fczik Player", importance);
            // A null sound keeps the channel silent.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void play(){

        // Without a source or a context, nothing happens.
        if (source == null || context == null) return;
        Log.e(TAG, "is Local : "+ source.isLocal());

        // stop(false) keeps the source needed for the new session. The 300 ms delay lets stop's
        // 200 ms notification teardown run before the new player is set up; a play still waiting
        // for it is dropped, so only the newest one sets up a player.
        stop(false);
        playHandler.removeCallbacks(pendingPlay);
        playHandler.postDelayed(pendingPlay = new Runnable() {
            @Override
            public void run() {
                setupPlayer();

                notificationManager.c(player);

                i0 mediaSource = null;

                // Remote sources go through the header-aware HTTP path, and local ones through the
                // file path.
                if (!source.isLocal()){
                    mediaSource = buildUrlSource();
                }else{
                    mediaSource = buildFileSource();
                }

                player.a(mediaSource);

                player.I();

                player.c(true);

                // Set only after the player is built and loaded. This lets the progress loop start
                // reporting and lets a later stop act.
                isPlaying = true;

                Intent intent = new Intent(context, ApplicationLifeCycleService.class);
                // Started here and stopped by stop's delayed teardown.
                context.startService(intent);
            }
        }, 300);

    }

    public JSONObject getSourceInfo(){
        // Null when there is no source, including after stop(true).
        if (source == null) return null;

        return source.toJson();
    }
}
