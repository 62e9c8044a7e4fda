/*
 * Starts Flutter's loader, the Mobile Ads SDK and an AppOpenManager once when the application
 * process is created.
 */
package com.quavitro;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import io.flutter.view.FlutterMain;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        FlutterMain.startInitialization(this);

        // The completion listener is empty, so the initialization status is not used.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        new AppOpenManager(this);
    }
}
