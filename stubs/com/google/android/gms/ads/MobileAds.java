// Stand-in for Google Mobile Ads' MobileAds: an ad service is not rebuilt here. initialize answers
// its listener on the main looper; no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("MobileAds", "initialised");
            listener.onInitializationComplete(new InitializationStatus());
        });
    }
}
