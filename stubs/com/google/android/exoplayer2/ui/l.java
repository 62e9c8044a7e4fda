// Stand-in for ExoPlayer's PlayerNotificationManager (shortened name l). Setting a player (c)
// posts its media notification through NotificationManagerCompat: title, text, tap intent and
// large icon from the description adapter d_2; actions play or pause by the player's state, stop
// (only once turned on with c(true)), then the receiver c_2's custom actions; the compact view
// (a(actionNames, player)) goes into the notification's extras as MediaStyle keeps it. It posts
// again on each change of the player's state, on a(), and with an icon that the adapter loads
// later and hands to the callback b_2; when the player stops (idle) or is taken away, the
// notification is cancelled and the listener f_2 told. The actions' broadcasts play, pause or stop
// the player.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.j_2;

import c.c.b.b.i1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class l {
    public static final String ACTION_PLAY = "com.google.android.exoplayer.play";
    public static final String ACTION_PAUSE = "com.google.android.exoplayer.pause";
    public static final String ACTION_STOP = "com.google.android.exoplayer.stop";
    private static final String EXTRA_INSTANCE_ID = "INSTANCE_ID";
    private static int instanceIdCounter = 0;

    /** Handed to the adapter with each large-icon request; a(bitmap) posts again with that icon. */
    public final class b_2 {
        private b_2() {
        }

        public void a(Bitmap bitmap) {
            // No check that the icon belongs to the current item, unlike ExoPlayer, which drops
            // icons from an earlier update.
            if (player != null && bitmap != null) post(bitmap);
        }
    }

    /** Custom actions. */
    public interface c_2 {
        Map<String, j_2.a_2> createCustomActions(Context context, int instanceId);

        List<String> getCustomActions(i1 player);

        void onCustomAction(i1 player, String action, Intent intent);
    }

    /** The notification's description: a tap intent, b title, c text, d sub text, a large icon. */
    public interface d_2 {
        PendingIntent a(i1 player);

        CharSequence b(i1 player);

        CharSequence c(i1 player);

        default CharSequence d(i1 player) {
            return m.a(this, player);
        }

        Bitmap a(i1 player, b_2 callback);
    }

    /** Told when the notification is cancelled. */
    public interface f_2 {
        void onNotificationCancelled(int notificationId, boolean dismissedByUser);
    }

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final d_2 mediaDescriptionAdapter;
    private final f_2 notificationListener;
    private final c_2 customActionReceiver;
    private final int instanceId;
    private final Map<String, NotificationCompat.Action> playbackActions = new HashMap<>();
    private final Map<String, j_2.a_2> customActions;
    private final i1.c_2 playerListener = new i1.c_2() {
        @Override
        public void a(boolean playWhenReady, int playbackState) {
            if (player.getPlaybackState() == 1) {
                cancel();
            } else {
                post();
            }
        }
    };
    private i1 player;
    private boolean posted = false;
    private boolean useStopAction = false;
    // Kept as the app sets them; nothing here acts on them.
    private MediaSessionCompat.Token mediaSessionToken;
    private long fastForwardMs;
    private long rewindMs;
    private boolean useNavigationActions;
    private boolean usePlayPauseActions;
    private int priority;

    public l(Context context, String channelId, int notificationId, d_2 mediaDescriptionAdapter, f_2 notificationListener, c_2 customActionReceiver) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.mediaDescriptionAdapter = mediaDescriptionAdapter;
        this.notificationListener = notificationListener;
        this.customActionReceiver = customActionReceiver;
        this.instanceId = instanceIdCounter++;
        playbackActions.put(ACTION_PLAY, new NotificationCompat.Action(android.R.drawable.ic_media_play, "Play", broadcast(ACTION_PLAY)));
        playbackActions.put(ACTION_PAUSE, new NotificationCompat.Action(android.R.drawable.ic_media_pause, "Pause", broadcast(ACTION_PAUSE)));
        playbackActions.put(ACTION_STOP, new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel, "Stop", broadcast(ACTION_STOP)));
        customActions = customActionReceiver == null
                ? Collections.emptyMap()
                : customActionReceiver.createCustomActions(this.context, instanceId);
        IntentFilter filter = new IntentFilter();
        for (String action : playbackActions.keySet()) filter.addAction(action);
        for (String action : customActions.keySet()) filter.addAction(action);
        // Registered once for the object's whole life; ExoPlayer registers it only while its
        // notification is shown.
        this.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAction(intent);
            }
        }, filter);
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_INSTANCE_ID, instanceId);
        return PendingIntent.getBroadcast(context, instanceId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void onAction(Intent intent) {
        if (player == null || intent.getIntExtra(EXTRA_INSTANCE_ID, instanceId) != instanceId) return;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            player.c(true);
        } else if (ACTION_PAUSE.equals(action)) {
            player.c(false);
        } else if (ACTION_STOP.equals(action)) {
            player.D();
        } else if (customActionReceiver != null) {
            customActionReceiver.onCustomAction(player, action, intent);
        }
    }

    /** Sets the player; null takes it away. */
    public final void c(i1 player) {
        // No thread or looper check here, unlike ExoPlayer, which asserts main-thread use and a
        // player on the main looper.
        if (this.player == player) return;
        if (this.player != null) {
            this.player.removeListener(playerListener);
            if (player == null) cancel();
        }
        this.player = player;
        if (player != null) {
            player.a(playerListener);
            post();
        }
    }

    /** Posts the notification again. */
    public void a() {
        // Posts at once here; ExoPlayer queues the update on the main thread.
        if (player != null) post();
    }

    private void post() {
        post(mediaDescriptionAdapter.a(player, new b_2()));
    }

    private void post(Bitmap largeIcon) {
        j_2.e_2 builder = a(player, new j_2.e_2(context, channelId), b(player), largeIcon);
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        posted = true;
    }

    private void cancel() {
        if (!posted) return;
        posted = false;
        NotificationManagerCompat.from(context).cancel(notificationId);
        if (notificationListener != null) notificationListener.onNotificationCancelled(notificationId, false);
    }

    /** Fills the builder for the player. */
    protected j_2.e_2 a(i1 player, j_2.e_2 builder, boolean ongoing, Bitmap largeIcon) {
        List<String> actionNames = a(player);
        for (String name : actionNames) {
            NotificationCompat.Action action = customActions.containsKey(name) ? customActions.get(name) : playbackActions.get(name);
            if (action != null) builder.addAction(action);
        }
        builder.getExtras().putIntArray(Notification.EXTRA_COMPACT_ACTIONS, a(actionNames, player));
        // The small icon is fixed here; ExoPlayer uses its own icon, which the app can change.
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(mediaDescriptionAdapter.b(player))
                .setContentText(mediaDescriptionAdapter.c(player))
                .setSubText(mediaDescriptionAdapter.d(player))
                .setContentIntent(mediaDescriptionAdapter.a(player))
                .setLargeIcon(largeIcon)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true);
        return builder;
    }

    /** The action names: play or pause, stop, then the custom actions. */
    protected List<String> a(i1 player) {
        List<String> names = new ArrayList<>();
        names.add(showsPause(player) ? ACTION_PAUSE : ACTION_PLAY);
        if (useStopAction) names.add(ACTION_STOP);
        if (customActionReceiver != null) names.addAll(customActionReceiver.getCustomActions(player));
        return names;
    }

    /** The indices of the compact view's actions: play or pause. */
    protected int[] a(List<String> actionNames, i1 player) {
        int index = actionNames.indexOf(showsPause(player) ? ACTION_PAUSE : ACTION_PLAY);
        return index == -1 ? new int[0] : new int[] {index};
    }

    /** Whether the notification is ongoing: while buffering or ready and playing. */
    protected boolean b(i1 player) {
        int state = player.getPlaybackState();
        return (state == 2 || state == 3) && player.getPlayWhenReady();
    }

    private static boolean showsPause(i1 player) {
        int state = player.getPlaybackState();
        return state != 1 && state != 4 && player.getPlayWhenReady();
    }

    public final void a(MediaSessionCompat.Token token) {
        mediaSessionToken = token;
    }

    public final void b(long fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
    }

    public final void a(long rewindMs) {
        this.rewindMs = rewindMs;
    }

    public final void b(boolean useNavigationActions) {
        this.useNavigationActions = useNavigationActions;
    }

    /** Whether the stop action is shown. */
    public final void c(boolean useStopAction) {
        this.useStopAction = useStopAction;
        a();
    }

    public final void a(int priority) {
        this.priority = priority;
    }

    public final void a(boolean usePlayPauseActions) {
        this.usePlayPauseActions = usePlayPauseActions;
    }
}
