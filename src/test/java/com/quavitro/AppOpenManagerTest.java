/*
 * Checks that an app-open ad is logged over MainActivity once at launch and once more after each
 * background and foreground round trip. It also checks that the lifecycle adapter forwards only
 * ON_START to onStart, and that it forwards at most once per MethodCallsLogger.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.quavitro.run.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppOpenManagerTest {
    @Rule
    public final Host host = new Host();

    /**
     * Each ad shown over MainActivity adds one matching line under the MobileAds log tag, so this
     * count equals the number of ads shown so far.
     */
    private static long adsShownOverMainActivity() {
        return ShadowLog.getLogsForTag("MobileAds").stream().filter(log -> log.msg.contains("shown over com.quavitro.MainActivity")).count();
    }

    @Test
    public void showsOneAdAtStartAndOnEachReturnToTheForeground() {
        assertEquals(1, adsShownOverMainActivity());
        // Each pass adds one ad, so after two returns the count is 1 + 2 = 3.
        for (int returns = 1; returns <= 2; returns++) {
            host.background();
            host.foreground();
            assertEquals(1 + returns, adsShownOverMainActivity());
        }
    }

    @Test
    public void adapterForwardsOnlyOnStartAndOncePerLoggedEvent() {
        // A one-element array lets the anonymous subclass increment a counter that the test can
        // still read.
        int[] starts = {0};
        AppOpenManager_LifecycleAdapter adapter = new AppOpenManager_LifecycleAdapter(new AppOpenManager(host.app) {
            @Override
            public void onStart() {
                starts[0]++;
            }
        });
        // Counts are compared against this baseline, so any onStart calls made outside the adapter
        // do not affect the checks.
        int before = starts[0];
        LifecycleOwner owner = ProcessLifecycleOwner.get();

        // With the third argument true, the adapter runs only ON_ANY handlers, so the ON_START
        // handler is skipped here; ON_STOP has no handler, so the count stays at the baseline.
        adapter.callMethods(owner, Lifecycle.Event.ON_START, true, null);
        adapter.callMethods(owner, Lifecycle.Event.ON_STOP, false, null);
        assertEquals(before, starts[0]);

        // A MethodCallsLogger approves each method only once, so the second ON_START given the
        // same logger is dropped.
        MethodCallsLogger logger = new MethodCallsLogger();
        adapter.callMethods(owner, Lifecycle.Event.ON_START, false, logger);
        adapter.callMethods(owner, Lifecycle.Event.ON_START, false, logger);
        assertEquals(before + 1, starts[0]);

        // With a null logger there is no deduplication, so this call reaches onStart again.
        adapter.callMethods(owner, Lifecycle.Event.ON_START, false, null);
        assertEquals(before + 2, starts[0]);
    }
}
