/*
 * Keeps at most one loaded app-open ad and shows it over the most recently started or resumed
 * activity whenever the process reaches ON_START. The constructor registers for activity and
 * process lifecycle callbacks and starts the first load. fetchAd loads only when no ad is held and
 * none is loading. Showing uses up the ad: dismissal or a failed show clears it and loads the next
 * one. The ad, both flags and currentActivity are shared between the ad SDK callbacks and the
 * lifecycle callbacks.
 */
package com.quavitro;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Shows an app-open ad each time the app comes to the foreground. ON_START of the process reaches
 * onStart through AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";
    // Google's published test unit for app-open ads.
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921";

    private final Application myApplication;
    /**
     * Null until a load succeeds and again after each show ends; non-null means an ad is ready to
     * show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Set on every start and resume, so it is the activity that shows the ad; null before the
     * first start and after that activity is destroyed.
     */
    private Activity currentActivity;
    /**
     * Set before AppOpenAd.load and cleared in both load callbacks, so only one load runs at a
     * time.
     */
    private boolean isLoadingAd = false;
    /**
     * Set once the ad is on screen and cleared on dismissal or a failed show, so an ON_START
     * during a show does not show the ad again.
     */
    private boolean isShowingAd = false;

    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Loads early so an ad may be ready at the first ON_START; if it is still loading then,
        // showAdIfAvailable's fetchAd returns at once.
        fetchAd();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    private void fetchAd() {
        if (isLoadingAd || appOpenAd != null) {
            return;
        }
        isLoadingAd = true;
        AppOpenAd.load(myApplication, AD_UNIT_ID, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
                isLoadingAd = false;
                Log.i(LOG_TAG, "ad loaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The ad stays null and no retry is scheduled; the next load waits for the next
                // ON_START.
                isLoadingAd = false;
                Log.e(LOG_TAG, "ad failed to load: " + loadAdError.getMessage());
            }
        });
    }

    private void showAdIfAvailable() {
        // When nothing is shown, this only tries to load. For example, if an ad is loaded but no
        // activity is tracked, fetchAd returns because the ad is already held.
        if (isShowingAd || appOpenAd == null || currentActivity == null) {
            fetchAd();
            return;
        }
        // Registered before show so that the showing, dismissal and failure events reach this
        // callback.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                isShowingAd = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // A shown ad is not reused: the reference is dropped and a fresh load starts at
                // once.
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                isShowingAd = false;
                fetchAd();
            }
        });
        appOpenAd.show(currentActivity);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Only the tracked activity clears the field, so destroying an older activity keeps the
        // current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
