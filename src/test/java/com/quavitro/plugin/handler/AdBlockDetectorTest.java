/*
 * Drives the adblock channel's methods through the host and checks the failed-ad counter and the
 * installed-app check, whose results come back as strings.
 */
package com.quavitro.plugin.handler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.quavitro.run.Host;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBlockDetectorTest {
    @Rule
    public final Host host = new Host();

    private Object adblock(String method) {
        return host.call("adblock", method, Collections.emptyList());
    }

    @Test
    public void failedAdsAreCounted() {
        assertEquals("0", adblock("getFailedAdCount"));
        // onAdFailed answers "-1" while it raises the stored count by one.
        assertEquals("-1", adblock("onAdFailed"));
        assertEquals("1", adblock("getFailedAdCount"));
    }

    @Test
    public void aSuccessResetsTheCountToMinusTen() {
        adblock("onAdFailed");
        // A success sets the count to -10, so three later failures bring it to -7.
        assertEquals("-1", adblock("onAdSucceed"));
        assertEquals("-10", adblock("getFailedAdCount"));
        for (int i = 0; i < 3; i++) adblock("onAdFailed");
        assertEquals("-7", adblock("getFailedAdCount"));
    }

    @Test
    public void blockerIsDetectedOnlyWhenABlockerAppIsInstalled() {
        assertEquals("0", adblock("detectAdblockers"));
        PackageInfo blocker = new PackageInfo();
        blocker.packageName = "org.adaway";
        // Installing a package by that name in the shadow package manager flips the answer from
        // "0" to "1".
        shadowOf(host.app.getPackageManager()).installPackage(blocker);
        assertEquals("1", adblock("detectAdblockers"));
    }
}
