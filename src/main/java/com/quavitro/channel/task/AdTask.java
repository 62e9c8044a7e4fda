/*
 * Runs one ad-related Flutter channel call on a background thread and answers with an integer sent
 * as a string. doInBackground first maps the method name to a task number, then maps that number
 * to an AdBlockDetector call on the application context. onPostExecute then hands the number to
 * the channel result.
 */
package com.quavitro.channel.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.quavitro.plugin.handler.AdBlockDetector;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class AdTask extends AsyncTask<String, String, Integer> {

    private MethodCall call;
    private MethodChannel.Result result;
    @SuppressLint("StaticFieldLeak")
    private Context context;

    public AdTask(MethodCall call, MethodChannel.Result result, Activity activity) {
        this.result = result;
        this.call = call;
        // Only the application context is stored, so the task keeps no reference to the activity
        // after it is built.
        this.context = activity.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // This stays -1 for any method name not listed, so the second switch returns -1 and the
        // caller receives "-1".
        int currentTask = -1;

        switch (call.method) {
            case "onAdFailed":
                currentTask = 0;
                break;
            case "onAdSucceed":
                currentTask = 1;
                break;
            case "getFailedAdCount":
                currentTask = 2;
                break;
            case "detectAdblockers":
                currentTask = 3;
                break;
            default:
                break;
        }

        switch (currentTask) {
            case 0:
                // A failed ad and a successful ad both go through recordFailedAd, told apart only
                // by the boolean flag.
                return AdBlockDetector.recordFailedAd(context, true);

            case 1:
                return AdBlockDetector.recordFailedAd(context, false);

            case 2:
                return AdBlockDetector.getFailedAds(context);

            case 3:
                return AdBlockDetector.detectAdBlocker(context);

            default:
                return -1;
        }

    }


    @Override
    protected void onPostExecute(Integer reply) {
        super.onPostExecute(reply);
        // This runs on the main thread, where the channel result is answered.
        result.success(reply.toString());
    }
}
