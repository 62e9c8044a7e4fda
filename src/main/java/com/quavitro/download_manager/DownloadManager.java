/*
 * Foreground service that drives the shared DownloadQueue singleton. It starts waiting tasks until
 * four are downloading and shows a notification counting finished tasks against the total. When
 * every counted task is downloaded, it swaps that notification for a completion notice and stops
 * itself. onCreate and onStartCommand start the tasks and one polling loop, and later both the
 * queue's change listener and each task's finish callback call startNextDownloads again. The loop
 * refreshes the notification every 500 ms until the queue reports all finished, the thread is
 * interrupted in onDestroy, or a newer loop replaces the token.
 */
package com.quavitro.download_manager;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.j_2;
import androidx.core.app.NotificationManagerCompat;

import com.muzik.programi.R;
import com.quavitro.MainActivity;
import com.quavitro.share.AppCodes;

import java.util.UUID;

public class DownloadManager extends Service {
    private static final int FOREGROUND_NOTIFICATION_ID = AppCodes.DOWNLOAD_PROGRESS_NOTIFICATION_ID;
    private static final int COMPLETED_NOTIFICATION_ID = AppCodes.DOWNLOAD_COMPLETED_NOTIFICATION_ID;
    private static String CHANNEL_ID = "DOWNLOAD_MANAGER";
    /**
     * This is static, so it is shared across service instances. startDownloadThread returns early
     * while it is set, and the loop clears it when the loop ends on completion or interrupt.
     */
    private static volatile boolean threadRunning = false;
    DownloadQueue queue;
    @SuppressLint("WrongConstant")
    PendingIntent clickIntent;
    /**
     * This is set to the application context in onStartCommand, and only once a non-empty active
     * queue has been seen. The notification methods read it.
     */
    private Context context = null;
    /**
     * This stays null until showForegroundNotification builds it. While it is null,
     * updateProgressNotification only cancels the progress notification and updates nothing.
     */
    private j_2.e_2 notificationBuilder = null;
    private Thread workerThread = null;
    /**
     * This holds the token of the newest polling loop, and each loop keeps running only while this
     * still equals its own token.
     */
    private String currentToken = "";


    @SuppressLint("WrongConstant")
    private void showForegroundNotification(Intent intent) {

        // When nothing is left, the method clears the progress notification and marks the queue
        // inactive, so that onDestroy clears the queue. It then leaves the foreground.
        if (DownloadQueue.getInstance().allFinished()) {

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FOREGROUND_NOTIFICATION_ID);
            DownloadQueue.getInstance().active = false;

            stopForeground(true);

            return;
        }


        // Notification channels exist only from Android O onward. Creating an existing channel ID
        // again updates that channel rather than failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // The channel has no sound, so the frequent progress updates stay silent.
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

        }

        final Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.putExtra("onClickNotification", true);

        clickIntent = PendingIntent.getActivity(this, 0, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);


        notificationBuilder = new j_2.e_2(context, CHANNEL_ID);
        notificationBuilder.f(true);
        notificationBuilder.a(true);
        notificationBuilder.a(clickIntent);
        notificationBuilder.f(0);
        // The notification starts with placeholder text 0 / 1 and an empty bar, which the polling
        // loop replaces with real counts.
        notificationBuilder.a("0 / 1");
        notificationBuilder.setProgress(1, 0, false);
        notificationBuilder.e(true);
        notificationBuilder.g(android.R.drawable.stat_sys_download);


        // The progress updates use this same ID, so they replace this notification instead of
        // adding another one.
        startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.a());

    }

    /**
     * Starts a single polling loop that refreshes progress every 500 ms until the queue is
     * finished or the service is destroyed.
     */
    private synchronized void startDownloadThread() {

        if (threadRunning) {
            return;
        }


        if (DownloadQueue.getInstance().allFinished()) {
            return;
        }

        // Any earlier thread object is interrupted before it is replaced.
        if (workerThread != null)
            workerThread.interrupt();

        threadRunning = true;

        workerThread = new Thread() {
            @Override
            public void run() {

                super.run();


                // A newer thread replaces the token, which ends this loop.
                String token = UUID.randomUUID().toString().replace("-", "");
                currentToken = token;

                while (token.equals(currentToken)) {

                    updateProgressNotification();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // Interrupted when the service is destroyed: the loop ends.
                        threadRunning = false;
                        break;
                    }


                    // Once the queue is finished, one last update runs, which can post the
                    // completion notice. paused is then reset so that the next run calls
                    // startForeground again.
                    if (DownloadQueue.getInstance().allFinished()) {

                        updateProgressNotification();

                        DownloadQueue.getInstance().paused = false;
                        threadRunning = false;
                        break;
                    }

                }

            }
        };
        workerThread.start();


    }

    private void showCompletedNotification() {

        // If nothing was downloaded, for example because every task was cancelled or failed, no
        // completion notice is posted.
        if (DownloadQueue.getInstance().countDownloaded() == 0)
            return;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());

            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            // This uses the same channel as the progress notification and sets its name. Both
            // methods use CHANNEL_ID, so whichever runs later decides the name shown.
            notificationChannel.setName("DOWNLOAD MANAGER");

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);

        }

        j_2.e_2 completedBuilder = new j_2.e_2(context, CHANNEL_ID);
        completedBuilder.g(R.mipmap.ic_launcher);
        completedBuilder.f(true);
        completedBuilder.a(true);

        completedBuilder.a(clickIntent);

        completedBuilder.a(DownloadQueue.getInstance().countDownloaded() + " Adet dosya indirildi");

        completedBuilder.f(0);

        // The notice is posted under its own ID, so it survives the cancellation of the progress
        // notification.
        NotificationManagerCompat.from(context).notify(COMPLETED_NOTIFICATION_ID, completedBuilder.a());
    }

    private void updateProgressNotification() {

        try {


            if (notificationBuilder == null) {

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FOREGROUND_NOTIFICATION_ID);

                return;
            }


            notificationBuilder.b("\u0130ndirme Y\u00f6neticisi");


            // finished counts downloaded tasks, and total counts every task except cancelled and
            // failed ones. For example, 5 tasks with 2 downloaded, 1 cancelled, 1 failed and 1
            // downloading give 2 / 3.
            int finished = 0;
            int total = 0;


            for (DownloadTask task : queue.getAllTasks()) {


                if (task.getStatus() == DownloadState.downloaded)
                    finished++;


                if (task.getStatus() != DownloadState.cancel && task.getStatus() != DownloadState.error)
                    total++;

            }


            // This is also true when every task was cancelled or failed (0 == 0). In that case the
            // notification is removed and the service stops, and showCompletedNotification then
            // posts nothing.
            if (finished == total) {

                notificationBuilder.e(false);

                NotificationManagerCompat.from(context).notify(FOREGROUND_NOTIFICATION_ID, notificationBuilder.a());

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FOREGROUND_NOTIFICATION_ID);
                DownloadQueue.getInstance().active = false;
                stopForeground(true);


                showCompletedNotification();
                // Stopping leads to onDestroy, and because active was set to false just before,
                // the queue is cleared there.
                stopService(new Intent(this, DownloadManager.class));

            } else {

                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(COMPLETED_NOTIFICATION_ID);
                notificationBuilder.a(finished + " / " + total);
                // For example, 2 of 3 done shows the text 2 / 3 and a bar at 2 with a maximum of
                // 3.
                notificationBuilder.setProgress(total, finished, false);

                notificationBuilder.e(true);
                notificationBuilder.g(android.R.drawable.stat_sys_download);


                // Here paused means startForeground has not yet been called in this run. It is set
                // once, so later ticks only post the notification.
                if (!DownloadQueue.getInstance().paused) {
                    DownloadQueue.getInstance().paused = true;
                    startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.a());
                }
                NotificationManagerCompat.from(context).notify(FOREGROUND_NOTIFICATION_ID, notificationBuilder.a());
            }

        } catch (Exception e) {
            // A failure in one update is only printed, and the polling loop carries on with its
            // next tick.
            e.printStackTrace();
        }
    }

    public void startNextDownloads() {

        startDownloadThread();

        if (DownloadQueue.getInstance().allFinished() && DownloadQueue.getInstance().countDownloading() == 0)
            return;


        // Start waiting tasks one at a time until four are running or none are left.
        boolean changed = true;

        // Each pass starts the first task still waiting and then checks the downloading count
        // again. The loop stops at four downloading or after a pass that finds no waiting task.
        while ((DownloadQueue.getInstance().countDownloading() < 4) && changed) {
            changed = false;
            for (int j = 0; j < queue.getAllTasks().size(); j++) {
                if (queue.getAllTasks().get(j).getStatus() == DownloadState.waiting) {
                    queue.getAllTasks().get(j).start(new DownloadCallback() {
                        @Override
                        public void onFinished() {
                            // Each finished task calls back into the scheduler, which fills the
                            // slot it freed.
                            startNextDownloads();
                        }
                    });
                    changed = true;
                    break;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        queue = DownloadQueue.getInstance();
        // Any change in the queue runs the scheduler again, so tasks added later start without a
        // new start command.
        queue.setListener(new DownloadChangeListener() {
            @Override
            public void onChanged() {

                startNextDownloads();

            }
        });


        // Setting paused here keeps the progress updates from calling startForeground, which
        // onStartCommand's notification does.
        queue.paused = true;

        // onCreate runs before onStartCommand, so downloads and the loop can begin before any
        // notification is built. Updates in that window see a null builder and only cancel.
        startNextDownloads();


        startDownloadThread();


        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(COMPLETED_NOTIFICATION_ID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The queue is kept only while it is still marked active; otherwise all its tasks are
        // cleared.
        if (!DownloadQueue.getInstance().active) {
            DownloadQueue.getInstance().clearAll();
        }

        // Interrupting wakes the loop from its sleep, so the loop clears threadRunning and ends.
        if (workerThread != null)
            workerThread.interrupt();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        queue = DownloadQueue.getInstance();


        // With no tasks or an inactive queue there is nothing to show, so the service leaves the
        // foreground but is still returned as sticky.
        if (queue.getAllTasks() == null || queue.getAllTasks().size() == 0 || !queue.active) {


            stopForeground(true);
            return START_STICKY;
        }


        // context must be set before showForegroundNotification, which reads it for the channel
        // and the builder.
        context = getApplicationContext();


        showForegroundNotification(intent);
        startNextDownloads();

        startDownloadThread();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

}
