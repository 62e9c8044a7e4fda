/*
 * Reports ad-blocker state as 1 or 0 from AdBlockProbe, and keeps a failed-ad counter in private
 * shared preferences. The counter is stored under the key failedAds, and getFailedAds reads 0
 * until recordFailedAd has written it once.
 */
package com.quavitro.plugin.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavitro.adblock.AdBlockProbe;

public class AdBlockDetector {

    public static int detectAdBlocker(Context c){
        AdBlockProbe adBlockProbe = new AdBlockProbe(c);
        return adBlockProbe.isAdBlockerActive() ? 1 : 0;
    }

    public static int recordFailedAd(Context context, boolean isFailed){
        SharedPreferences sharedPreferences = context.getSharedPreferences("adblockerdetector", Context.MODE_PRIVATE);
        int failedAds = sharedPreferences.getInt("failedAds", 0);
        if(isFailed){
            // A success resets the counter to -10, and each failure counts up from no lower than
            // -10, so three failures after a success store -7. The method always returns -1.
            if(failedAds < -10)failedAds = -10;
            failedAds++;
        } else failedAds = -10;
        SharedPreferences.Editor ed = sharedPreferences.edit();
        ed.putInt("failedAds", failedAds);
        ed.apply();
        return -1;
    }

    public static int getFailedAds(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("adblockerdetector", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("failedAds", 0);
    }
}
