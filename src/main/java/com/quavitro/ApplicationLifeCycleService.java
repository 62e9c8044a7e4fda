/*
 * A started, unbound service that keeps the player notification in the foreground and, on a
 * handler, polls the download queue every five seconds to stop the download service once
 * everything has finished. onStartCommand starts the polling and clears the player's repeat flag;
 * onDestroy and onTaskRemoved end the polling and set that flag again.
 */
package com.quavitro;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.j_2;

import com.quavitro.download_manager.DownloadManager;
import com.quavitro.download_manager.DownloadQueue;
import com.quavitro.exo_player.ExoPlayerManager;

public class ApplicationLifeCycleService extends Service {

    /**
     * Read by the polling runnable before it reposts itself; setting it true ends the loop after
     * the current pass.
     */
    boolean stopped = false;
    Runnable checkRunnable;
    Handler handler;

    // Stops the download service once all downloads are finished, re-checking every 5 seconds
    void scheduleCheck(){
        handler = new Handler();
        checkRunnable = new Runnable() {
            @Override
            public void run() {

                if (DownloadQueue.getInstance().allFinished()) {
                    stopService(new Intent(ApplicationLifeCycleService.this, DownloadManager.class));
                }

                if (!stopped) {
                    handler.postDelayed(checkRunnable, 5000);
                }
            }
        };
        // A zero delay runs the first check on the next pass of the handler's looper rather than
        // inline.
        handler.postDelayed(checkRunnable, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopped = true;
        ExoPlayerManager.getInstance().isRepeating = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopped = false;
        ExoPlayerManager.getInstance().isRepeating = false;
        scheduleCheck();
        // A restart with no music set up, as after the process was killed, has no notification to
        // show, so the service stops.
        if (ExoPlayerManager.getInstance().notificationManager == null
                || ExoPlayerManager.getInstance().notificationManager.builder == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        j_2.e_2 notificationBuilder = ExoPlayerManager.getInstance().notificationManager.builder;
        notificationBuilder.f(-1);
        startForeground(ExoPlayerManager.notificationId, notificationBuilder.d());
        // If the system recreates the service after killing it, the notification check above runs
        // again and stops the service when there is nothing to show.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ExoPlayerManager.getInstance().isRepeating = true;
        stopped =true;
    }
}
