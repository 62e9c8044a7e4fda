// Stand-in for Google Mobile Ads' app-open ad: an ad service is not rebuilt here. load answers on
// the main looper with an ad for the unit; show reports the ad shown over the activity, then
// dismissed. No network.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    private AppOpenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new AppOpenAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            Log.i("MobileAds", "app-open ad " + adUnitId + " shown over " + activity.getClass().getName());
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
        });
        // Dismissed at once here; the real ad waits for the user to close it.
        handler.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
        });
    }
}
