package custom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.j_2;

import io.flutter.plugins.videoplayer.VideoPlayerInstance;

public class VideoPlayerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks playback as closed so the shared player instance can react after the service ends.
        VideoPlayerInstance.getInstance().setAppClosed(true);
        Log.e("VideoPlayer", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("VideoPlayer", "onStartCommand");
        VideoPlayerInstance.getInstance().setAppClosed(false);
        // The builder is only set after the notification manager has built a notification once.
        // A restart with no video open, as after the process was killed, has neither, so the
        // service stops.
        if (VideoPlayerInstance.getInstance().getPlayerNotificationManager() == null
                || VideoPlayerInstance.getInstance().getPlayerNotificationManager().builder == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        j_2.e_2 builder = VideoPlayerInstance.getInstance().getPlayerNotificationManager().builder;
        // Passing -1 here before the builder is reused by startForeground.
        builder.f(-1);
        startForeground(VideoPlayerConstants.notificationId, builder.d());
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        VideoPlayerInstance.getInstance().setAppClosed(true);
        // Passing true also removes the foreground notification.
        stopForeground(true);
        Log.e("VideoPlayer", "onTaskRemoved");
    }
}
