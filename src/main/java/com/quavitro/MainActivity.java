/*
 * Sets up the Flutter host activity: hands the activity to the player singleton, starts the player
 * service, records a notification tap in Flutter's shared preferences, and wires two platform
 * channels whose calls each run through their own task object. Picture-in-picture changes are
 * pushed back to Dart, and the download service is stopped when the queue has nothing left.
 */
package com.quavitro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.quavitro.channel.task.AdTask;
import com.quavitro.channel.task.MethodCallTask;
import com.quavitro.download_manager.DownloadManager;
import com.quavitro.download_manager.DownloadQueue;
import com.quavitro.exo_player.ExoPlayerManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class MainActivity extends FlutterActivity {

    /**
     * Held statically so callbacks outside configureFlutterEngine, such as the picture-in-picture
     * handler, can open channels; it stays null until the engine is configured.
     */
    public static BinaryMessenger messenger;

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        ExoPlayerManager.getInstance().setContext(this);

        messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The intent names the singleton's own runtime class, so that class is what gets
                // started as the service.
                Intent serviceIntent = new Intent(getApplicationContext(), ExoPlayerManager.getInstance().getClass());

                startService(serviceIntent);
            }
        });
        // Calling run rather than start executes the body right here on the calling thread, before
        // the channels below are registered.
        thread.run();

        String path = getExternalFilesDir(Environment.DIRECTORY_MUSIC)+"";
        File orderDirectory = new File(path);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Boolean onClickNotification = extras.getBoolean("onClickNotification", false);
            if (onClickNotification) {
                try {
                    SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // The shared_preferences plugin stores its values in this file with a flutter.
                    // prefix, so Dart reads this as the key onClickNotification.
                    editor.putBoolean("flutter.onClickNotification",true);
                    editor.apply();
                } catch (Exception e) {
                    Log.e("ERROR ->",e.getMessage());
                }
            }
        }

        MethodChannel toNativeChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.sarki.evreni/to_native");

        toNativeChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                // Each incoming call gets a fresh task given the call and its reply handle.
                new MethodCallTask(call, result, MainActivity.this).execute();
            }
        });

        MethodChannel toAdBlockChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "app.sarki.evreni/adblock");

        toAdBlockChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
                // Same pattern as the to_native channel, but on the adblock channel with AdTask.
                new AdTask(call, result, MainActivity.this).execute();
            }
        });

        // Stops the download service at startup when the queue reports every download finished.
        if (DownloadQueue.getInstance().allFinished()) {
            stopService(new Intent(this, DownloadManager.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            // Posted to the main looper, where platform channel messages are expected to be sent;
            // Dart receives PICTURE_IN_PICTURE_MODE with true on entering and false on leaving.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new MethodChannel(messenger, "app.sarki.evreni/to_flutter").invokeMethod("PICTURE_IN_PICTURE_MODE", true);
                }
            });
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new MethodChannel(messenger, "app.sarki.evreni/to_flutter").invokeMethod("PICTURE_IN_PICTURE_MODE", false);
                }
            });
        }
    }
}
