/*
 * Static handlers that turn a list of string arguments into Android actions and reply with a
 * JSONObject: notification checks, settings and URL intents, text and file sharing, download queue
 * work, playback control, picture-in-picture and media-file checks. The class keeps no state of
 * its own. Downloads go through the DownloadQueue singleton and playback through the
 * ExoPlayerManager singleton. Each handler reads its arguments by position with get(index), so a
 * list that is too short throws. Several handlers swallow exceptions and still return an empty
 * object, while those built on EmptyResult set code -1 once their steps complete.
 */
package com.quavitro.plugin.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.quavitro.result.BrokenFileResult;
import com.quavitro.result.DownloadInfo;
import com.quavitro.result.EmptyResult;
import com.quavitro.result.MusicResult;
import com.quavitro.result.SavedFilesResult;
import com.quavitro.result.StatusResult;
import com.quavitro.result.TasksResult;
import com.quavitro.download_manager.DownloadManager;
import com.quavitro.download_manager.DownloadQueue;
import com.quavitro.download_manager.DownloadState;
import com.quavitro.download_manager.DownloadTask;
import com.quavitro.download_manager.DownloadType;
import com.quavitro.exo_player.ExoPlayerManager;
import com.quavitro.response.BaseResponse;
import com.quavitro.share.ShareTarget;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("LongLogTag")
public class MethodChannelReceiverHelper {


    public static JSONObject areNotificationsEnabled(List<String> arguments, Context context){
        StatusResult statusResult = new StatusResult();
        // From Android O on, the status is false when notifications are off for the whole app,
        // when the channel id at index 0 is null or empty, or when that channel has importance
        // NONE. An id that names no existing channel still yields true. Before O there are no
        // channels, so only the app-wide flag is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                statusResult.setStatus(false); //notifications completely disabled
                Log.e("MethodChannelReceiverHelper", "areNotificationsEnabled FALSE1");
            } else if(TextUtils.isEmpty(arguments.get(0))) {
                //no notification channel id given
                Log.e("MethodChannelReceiverHelper", "Text Empty");
                statusResult.setStatus(false);
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(arguments.get(0));
                boolean isOn = true;
                // A missing channel leaves isOn true, so only the app-wide check above can turn
                // the result off.
                if(notificationChannel == null)//we have passed a notification channel id but it does not exists
                    Log.e("MethodChannelReceiverHelper", "CHANNEL YOK");
                else {
                    Log.e("MethodChannelReceiverHelper", notificationChannel.getImportance()+"");
                    //NotificationManager.IMPORTANCE_NONE = 0; NotificationManager.IMPORTANCE_MAX = 5; NotificationManager.IMPORTANCE_MIN = 1;
                    if(notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE)isOn = false;
                }

                statusResult.setStatus(isOn);
            }
        } else {
            Log.e("MethodChannelReceiverHelper", "areNotificationsEnabled FALSE2");
            statusResult.setStatus(NotificationManagerCompat.from(context).areNotificationsEnabled());
        }
        return statusResult.toStatusJson();
    }

    public static JSONObject openAppSettings(Activity activity){
        // The app's details page in system settings opens only on Android M and later, and older
        // versions do nothing. The reply is an empty object either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
        }
        return new JSONObject();
    }

    /**
     * The context is ignored, and the reply is always an empty object.
     */
    public static JSONObject returnEmpty(Context context){
        return new JSONObject();
    }

    public static JSONObject getPlayerStatus(List<String> arguments){
        // The arguments are unused, and the reply is built from the player singleton's current
        // source info.
        MusicResult musicResult = new MusicResult(ExoPlayerManager.getInstance().getSourceInfo());
        return musicResult.toMusicJson();
    }

    public static JSONObject openUrl(List<String> arguments, Activity activity){
        // Any failure, such as an empty list, a bad URI or no activity for ACTION_VIEW, is
        // swallowed, so the caller always gets an empty object.
        try {
            String url = arguments.get(0);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(url)));
        }catch (Exception e){

        }
        return new JSONObject();
    }

    public static JSONObject shareTextToApp(List<String> arguments, Activity activity){
        try{
            // Expects [share target id, text]. Preferred-activity settings registered for this
            // app's own package are cleared before the share starts.
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
            ShareTarget shareTarget = ShareTarget.fromId(Integer.parseInt(arguments.get(0)));
            String text = arguments.get(1);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.setType("text/*");
            // Only these four targets are pinned to a package. instagramStory, tiktok and unknown
            // go out as an unpinned intent, so the system picks the handler.
            if (shareTarget == ShareTarget.whatsapp) {share.setPackage("com.whatsapp");}
            if (shareTarget == ShareTarget.telegram) {share.setPackage("org.telegram.messenger");}
            if (shareTarget == ShareTarget.facebook) {share.setPackage("com.facebook.katana");}
            if (shareTarget == ShareTarget.twitter) {share.setPackage("com.twitter.android");}
            // The operating-system target wraps the intent in a chooser with an empty title.
            if (shareTarget == ShareTarget.operationSystem) {
                activity.startActivity(Intent.createChooser(share, ""));
            } else {
                activity.startActivity(share);
            }

        } catch (Exception e) {

        }
        return new JSONObject();
    }


    /**
     * Expects [video id, type code]. The response is the saved-files result, not a status code.
     */
    public static JSONObject deleteDownloadedFile(List<String> arguments, Context context){
        String videoId = arguments.get(0);
        DownloadType downloadType = DownloadType.fromCode(Integer.parseInt(arguments.get(1)));

        // The video id and the parsed type are handed to DownloadQueue before the result is built.
        DownloadQueue.getInstance().removeTask(videoId, downloadType);

        return new SavedFilesResult().toSavedFilesJson();
    }

    public static JSONObject shareFileToApp(List<String> arguments, Activity activity){
        try {
            // Expects [file path, share target id, text], which is a different order from
            // shareTextToApp.
            activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
            ShareTarget shareTarget = ShareTarget.fromId(Integer.parseInt(arguments.get(1)));
            String text = arguments.get(2);
            // The file is exposed through a FileProvider whose authority is the package name plus
            // .provider. getUriForFile throws for a path the provider does not cover, and the
            // catch below swallows that.
            Uri shareUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(arguments.get(0)));
            Log.e("MethodChannelReceiverHelper", shareTarget.toString());
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_STREAM, shareUri);
            share.putExtra(Intent.EXTRA_TEXT, text);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(shareTarget == ShareTarget.tiktok){
                share.setDataAndType(shareUri,"video/*");
            } else if(shareTarget == ShareTarget.instagramStory) {
                share.setDataAndType(shareUri,"image/*");
            } else if (!arguments.get(0).contains(".mp3")) {
                share.setDataAndType(shareUri,"video/*");
            } else {
                share.setDataAndType(shareUri,"audio/*");
            }

            // facebook and twitter are not pinned here, unlike in shareTextToApp, so for files
            // they go out unpinned.
            if (shareTarget == ShareTarget.whatsapp) {share.setPackage("com.whatsapp");}
            if (shareTarget == ShareTarget.telegram) {share.setPackage("org.telegram.messenger");}
            if (shareTarget == ShareTarget.instagramStory) {share.setPackage("com.instagram.android");}
            if (shareTarget == ShareTarget.tiktok) {share.setPackage("com.zhiliaoapp.musically");}

            if (shareTarget == ShareTarget.operationSystem) {
                activity.startActivity(Intent.createChooser(share, ""));
            } else {
                activity.startActivity(share);
            }
        }catch (Exception e){

        }

        return new JSONObject();
    }

    public static JSONObject addDownload(List<String> arguments, Context context){
        BaseResponse baseResponse = new EmptyResult();
        try {
            // Index 0 must be a JSON string describing the task. The task is queued before the
            // DownloadManager service is started. A JSONException starts no service and leaves the
            // code at EmptyResult's initial value.
            DownloadQueue.getInstance().addTask(new DownloadTask(new JSONObject(arguments.get(0)), context));
            context.startService(new Intent(context, DownloadManager.class));
            baseResponse.setCode(-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return baseResponse.toJson();
    }

    public static JSONObject playMusic(List<String> arguments, Context context){
        BaseResponse baseResponse = new EmptyResult();
        try {
            Log.e("MethodChannelReceiverHelper", "müzik başladı");
            // Every key below is required. A missing key makes getString or getBoolean throw a
            // JSONException, which is caught, so playback never starts and the code is not set to
            // -1.
            JSONObject params = new JSONObject(arguments.get(0));
            DownloadInfo downloadInfo = new DownloadInfo(
                    params.getString("imageUrl"),
                    params.getString("name"),
                    params.getString("channel"),
                    params.getString("uri"),
                    params.getString("videoId"),
                    params.getBoolean("isLocal"),
                    params.getString("header")
            );
            ExoPlayerManager exoPlayerManager = ExoPlayerManager.getInstance();
            exoPlayerManager.setSource(downloadInfo);
            exoPlayerManager.play();
            baseResponse.setCode(-1);
        } catch (JSONException e) {
            Log.e("MethodChannelReceiverHelper",e.getMessage());
            e.printStackTrace();
        }
        return baseResponse.toJson();
    }


    public static JSONObject stopMusic(){
        // Stop runs directly on the caller's thread, unlike pause and continue, and the code -1 is
        // set unconditionally.
        BaseResponse baseResponse = new EmptyResult();
        ExoPlayerManager exoPlayerManager = ExoPlayerManager.getInstance();
        exoPlayerManager.stop(true);
        baseResponse.setCode(-1);
        return baseResponse.toJson();
    }

    public static JSONObject pauseMusic(){
        Log.e("MethodChannelReceiverHelper","exoPlayerPauseMusic");
        // The player call is posted to the main looper with a 200 ms delay. It therefore runs on
        // the main thread, and only after this method has already returned its empty object.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ExoPlayerManager exoPlayerManager = ExoPlayerManager.getInstance();
                exoPlayerManager.player.c(false);
            }
        }, 200);

        return new JSONObject();
    }

    public static JSONObject continueMusic(){
        Log.e("MethodChannelReceiverHelper","exoPlayerContinueMusic");
        // This makes the same deferred main-thread call as pauseMusic, passing true instead of
        // false.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ExoPlayerManager exoPlayerManager = ExoPlayerManager.getInstance();
                exoPlayerManager.player.c(true);
            }
        }, 200);

        return new JSONObject();
    }

    public static JSONObject seekMusic(List<String> arguments){
        BaseResponse baseResponse = new EmptyResult();
        ExoPlayerManager exoPlayerManager = ExoPlayerManager.getInstance();
        // Index 0 is parsed as a long and passed straight to the player on the caller's thread. A
        // non-numeric value throws a NumberFormatException, which is not caught.
        exoPlayerManager.player.a(Long.parseLong(arguments.get(0)));
        baseResponse.setCode(-1);
        return baseResponse.toJson();
    }

    public static JSONObject redeemPlayStore(Activity activity){
        try {
            // Open the play redeem activity
            Uri uri = Uri.parse("https://play.google.com/redeem");
            Intent playIntent = new Intent(Intent.ACTION_VIEW, uri);
            // setPackage limits the VIEW intent to this app's own package, so only one of its own
            // activities can take the link. When none matches, the ActivityNotFoundException is
            // swallowed.
            playIntent.setPackage(activity.getPackageName());
            activity.startActivity(playIntent);
        } catch (ActivityNotFoundException e) {
        }
        return new JSONObject();
    }

    public static JSONObject getDownloadResult(List<String> arguments, Context context){
        // Both parameters are unused, and the reply is a freshly built saved-files result.
        return new SavedFilesResult().toSavedFilesJson();
    }

    public static JSONObject enterPip(List<String> arguments, Activity activity){
        // Picture-in-picture needs Android O, and older versions do nothing. The window is
        // requested at a fixed 16:9 ratio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.e("PIP MODE ","PIP MODE !!!");
            activity.enterPictureInPictureMode(
                  new PictureInPictureParams.Builder()
                          .setAspectRatio(new Rational(16, 9))
                          .build());
        }
        return new JSONObject();
    }

    public static JSONObject getDownloads(List<String> arguments, Context context){
        // The reply lists every task the queue currently holds, whatever its state.
        TasksResult tasksResult = new TasksResult();
        tasksResult.setTasks(DownloadQueue.getInstance().getAllTasks());
        return tasksResult.toTasksJson();
    }

    public static JSONObject cancelDownload(List<String> arguments, Context context){
        BaseResponse baseResponse = new EmptyResult();
        int taskIndex = -1;
        // Expects the download unique id at index 0; a null argument would throw on equals.
        String downloadUniqueId = arguments.get(0);
        final List<DownloadTask> downloadTasks = DownloadQueue.getInstance().getAllTasks();
        // This is a linear search for the first task whose unique id equals the argument. A task
        // with a null id never matches.
        for (int i = 0; i< downloadTasks.size(); i++){
            String uniqueId = downloadTasks.get(i).getDownloadUniqueId();
            if(downloadUniqueId.equals(uniqueId)){
                taskIndex = i;
                break;
            }
        }
        // getAllTasks is fetched again, so the index relies on the list not changing since the
        // search. The task is marked cancel, not removed, and code -1 is returned whether or not
        // any task matched.
        if (taskIndex != -1) DownloadQueue.getInstance().getAllTasks().get(taskIndex).setStatus(DownloadState.cancel);
        baseResponse.setCode(-1);
        return baseResponse.toJson();
    }

    public static JSONObject validateMediaFile(List<String> arguments, Context context){
        BrokenFileResult brokenFileResult = new BrokenFileResult();
        // Expects [type code, file path, duration in seconds for video]. Any type other than video
        // or audio is reported as not broken.
        final DownloadType downloadType = DownloadType.fromCode(Integer.parseInt(arguments.get(0)));
        boolean isBroken = false;
        // A video counts as broken when no frame can be pulled near its end or when any step
        // throws, for example on an unreadable path or a non-numeric duration.
        if(downloadType == DownloadType.video) {
            try {
                final String downloadedFileUri = arguments.get(1);
                // The duration argument is in seconds and is scaled to microseconds, so 60 becomes
                // 60000000.
                final long duration = Long.parseLong(arguments.get(2)) * 1000000;
                File file = new File(downloadedFileUri);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(file.getAbsolutePath());
                // Probes at 90% of the duration: 60000000 - 6000000 = 54000000 microseconds, the
                // unit getFrameAtTime reads.
                long frameTime = duration - (duration / 10);

                // OPTION_NEXT_SYNC picks the sync frame at or after frameTime, so a file cut off
                // before that point yields null.
                Bitmap bmp = metaRetriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                metaRetriever.release();
                if(bmp == null)isBroken = true;
            } catch (Exception e){
                isBroken = true;
            }
        } else if(downloadType == DownloadType.audio){
            try {
                final String downloadedFileUri = arguments.get(1);
                File file = new File(downloadedFileUri);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(file.getAbsolutePath());
                // An audio file is broken when its duration metadata is absent, because parseInt
                // of null throws, or when the source cannot be opened. The parsed value itself is
                // not kept.
                Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                metaRetriever.release();
            }catch (Exception e){
                isBroken = true;
            }
        }

        brokenFileResult.setBroken(isBroken);
        return brokenFileResult.toBrokenFileJson();
    }



}
