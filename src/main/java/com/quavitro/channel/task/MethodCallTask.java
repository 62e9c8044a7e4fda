/*
 * Runs a Flutter method call as a MethodChannelReceiverHelper action on a background thread and
 * sends that action's JSON object back through the channel result as a string. The method name
 * alone picks the action. Most actions take the call arguments as a list of strings. Some actions
 * receive the activity, others only the application context, and the player controls take neither.
 * A name that is not listed yields an empty JSON object.
 */
package com.quavitro.channel.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.quavitro.plugin.handler.MethodChannelReceiverHelper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MethodCallTask extends AsyncTask<String, String, JSONObject> {
    @SuppressLint("StaticFieldLeak")
    Activity activity;
    private MethodCall call;
    private MethodChannel.Result result;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    public MethodCallTask(MethodCall call, MethodChannel.Result result, Activity activity) {
        this.result = result;
        this.call = call;
        this.context = activity.getApplicationContext();
        this.activity = activity;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        // The match ignores case, so "share_text" and "SHARE_TEXT" route the same way, whatever
        // the device's language.
        switch (call.method.toUpperCase(Locale.ROOT)) {

            case "USE_COUPON": {
                return MethodChannelReceiverHelper.redeemPlayStore(activity);
            }
            case "ENABLE_PIP_MODE": {
                // This expects the call arguments to be a list of strings. The cast checks only
                // that they are a List, so an element of the wrong type fails later, where it is
                // read.
                return MethodChannelReceiverHelper.enterPip((List<String>) call.arguments, activity);
            }

            case "CANCEL_DOWNLOAD_MANAGER_NOTIFICATIONS": {
                return MethodChannelReceiverHelper.returnEmpty(activity);
            }
            case "SHARE_TEXT": {
                return MethodChannelReceiverHelper.shareTextToApp((List<String>) call.arguments, activity);
            }
            case "SHARE_FILE": {
                return MethodChannelReceiverHelper.shareFileToApp((List<String>) call.arguments, activity);
            }
            case "OPEN_INTENT": {
                return MethodChannelReceiverHelper.openUrl((List<String>) call.arguments, activity);
            }
            case "OPEN_SETTINGS": {
                return MethodChannelReceiverHelper.openAppSettings(activity);
            }
            case "CHECK_NOTIFICATION_CHANNEL_STATUS": {
                // From here on, the actions use at most the application context.
                return MethodChannelReceiverHelper.areNotificationsEnabled((List<String>) call.arguments, context);
            }
            case "DOWNLOAD_FILE": {

                return MethodChannelReceiverHelper.addDownload((List<String>) call.arguments, context);
            }
            case "STOP_DOWNLOAD_FILE": {

                return MethodChannelReceiverHelper.cancelDownload((List<String>) call.arguments, context);
            }
            case "GET_DOWNLOADING_FILES": {

                return MethodChannelReceiverHelper.getDownloads((List<String>) call.arguments, context);

            }
            case "GET_DOWNLOADED_FILES": {

                return MethodChannelReceiverHelper.getDownloadResult((List<String>) call.arguments, context);

            }
            case "EXO_PLAYER_PLAY_MUSIC": {

                return MethodChannelReceiverHelper.playMusic((List<String>) call.arguments, context);

            }
            case "EXO_PLAYER_CONTINUE_MUSIC": {

                // Continue, pause and stop take no arguments and no context, and seek and status
                // take only the arguments.
                return MethodChannelReceiverHelper.continueMusic();

            }
            case "EXO_PLAYER_PAUSE_MUSIC": {

                return MethodChannelReceiverHelper.pauseMusic();

            }
            case "EXO_PLAYER_SET_SEEK_MUSIC": {

                return MethodChannelReceiverHelper.seekMusic((List<String>) call.arguments);

            }
            case "GET_EXO_PLAYER_ACTIVE_MUSIC": {

                return MethodChannelReceiverHelper.getPlayerStatus((List<String>) call.arguments);

            }
            case "DELETE_DOWNLOADED_FILE":
                return MethodChannelReceiverHelper.deleteDownloadedFile((List<String>) call.arguments, context);
            case "CHECK_IS_FILE_BROKEN":
                return MethodChannelReceiverHelper.validateMediaFile((List<String>) call.arguments, context);

            case "EXO_PLAYER_STOP_MUSIC":
                return MethodChannelReceiverHelper.stopMusic();

            default:
                // Any name not matched above ends here, and onPostExecute sends "{}".
                return new JSONObject();
        }
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        super.onPostExecute(json);
        // Every helper action must return a non-null object, because toString is called on it
        // without a check.
        result.success(json.toString());
    }
}
