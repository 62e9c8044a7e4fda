/*
 * Drives MainActivity through the test host and checks several things. It checks that both
 * channels answer and ads are initialised, and that a notification tap is stored for Dart. It
 * checks that picture-in-picture is requested at 16:9 and that its changes are sent to Dart.
 * Finally, it checks that lower-case method names still route under a Turkish default locale, and
 * that unknown methods are answered.
 */
package com.quavitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.util.Rational;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.quavitro.run.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Host host = new Host();

    /** Keeps the picture-in-picture request that the system would act on. */
    @Implements(Activity.class)
    public static class PipShadow extends ShadowActivity {
        /**
         * This field is static because Robolectric creates the shadow instance, not the test. It
         * holds the last params passed in.
         */
        static PictureInPictureParams requested;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            requested = params;
            // Calling super keeps the shadow's normal behaviour, so recording the params does not
            // change what the activity sees.
            return super.enterPictureInPictureMode(params);
        }
    }

    @Test
    public void startRegistersBothChannelsAndInitialisesAds() {
        // Replies from both the to_native and the adblock channels show that both were registered
        // on start.
        assertEquals("{}", host.call("to_native", "CANCEL_DOWNLOAD_MANAGER_NOTIFICATIONS", Collections.emptyList()));
        assertEquals("0", host.call("adblock", "getFailedAdCount", Collections.emptyList()));
        assertTrue(ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(log -> log.msg.equals("initialised")));
        // Exactly one observer on the process lifecycle means start added it once.
        assertEquals(1, ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).getObserverCount());
    }

    @Test
    public void notificationTapSetsTheFlagForDart() {
        Context app = host.app;
        // Flutter's shared preferences plugin keeps its values in this file with a "flutter." key
        // prefix, which is how Dart reads the flag.
        assertFalse(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).contains("flutter.onClickNotification"));
        host.launch(new Intent(app, MainActivity.class).putExtra("onClickNotification", true));
        assertTrue(app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.onClickNotification", false));
    }

    @Test
    @Config(shadows = PipShadow.class)
    public void pictureInPictureIsAskedAt16To9AndItsChangesReachDart() {
        host.call("to_native", "ENABLE_PIP_MODE", Collections.emptyList());
        assertEquals(new Rational(16, 9), PipShadow.requested.getAspectRatio());

        MainActivity activity = host.activity.get();
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        // Pumping after each change lets it be delivered before the next one, so Dart receives
        // true and then false, in that order.
        host.pump();
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        host.pump();
        assertEquals(Arrays.asList(true, false), host.sentToDart("PICTURE_IN_PICTURE_MODE"));
    }

    @Test
    public void lowerCaseMethodsRouteAlsoInTurkish() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a Turkish locale, upper-casing with the default locale turns "i" into a dotted
        // capital I. Routing the lower-case name would then miss GET_EXO_PLAYER_ACTIVE_MUSIC, and
        // code 1 would not come back.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(1, new JSONObject((String) host.call("to_native", "get_exo_player_active_music", Collections.emptyList())).getInt("code"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void unknownMethodsAreStillAnswered() {
        // Unknown methods still get the channel's usual empty reply: "{}" on to_native and "-1" on
        // adblock.
        assertEquals("{}", host.call("to_native", "NO_SUCH_METHOD", Collections.emptyList()));
        assertEquals("-1", host.call("adblock", "noSuchMethod", Collections.emptyList()));
    }
}
