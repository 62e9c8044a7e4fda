/*
 * Extends the player notification manager to keep the last built notification builder in a public
 * field for other code to reuse. It also chooses which actions appear in the compact notification
 * view. The other overrides pass straight to the superclass.
 */
package custom;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.j_2;

import c.c.b.b.i1;

import com.google.android.exoplayer2.ui.l;

import java.util.Arrays;
import java.util.List;

public class CustomPlayerNotificationManager extends l {
    public j_2.e_2 builder;

    public CustomPlayerNotificationManager(Context context, String channelId, int notificationId, l.d_2 mediaDescriptionAdapter, l.f_2 notificationListener, l.c_2 customActionReceiver) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, notificationListener, customActionReceiver);
    }

    @Override
    protected j_2.e_2 a(i1 player, j_2.e_2 builder, boolean ongoing, Bitmap largeIcon) {
        // The builder field stays null until this has run at least once, so readers such as
        // VideoPlayerService must check it for null.
        this.builder = super.a(player, builder, ongoing, largeIcon);

        return this.builder;
    }

    @Override
    protected List<String> a(i1 player) {
        return super.a(player);
    }

    @Override
    public void a() {
        super.a();
    }

    /**
     * Picks the compact-view actions by name, in the order pause, play, stop, and includes each
     * one only if it is present in actionNames, returning its position there. For example, actions
     * [prev, play, next, stop] give [1, 3], and with none of the three present the result is an
     * empty array.
     */
    @Override
    protected int[] a(List<String> actionNames, i1 player) {

        int pauseIndex = actionNames.indexOf("com.google.android.exoplayer.pause");
        int playIndex = actionNames.indexOf("com.google.android.exoplayer.play");
        int stopIndex = actionNames.indexOf("com.google.android.exoplayer.stop");

        int[] compactViewArray = new int[3];
        int currentIndex = 0;
        if (pauseIndex != -1) {
            compactViewArray[currentIndex] = pauseIndex;
            currentIndex++;
        }
        if (playIndex != -1) {
            compactViewArray[currentIndex] = playIndex;
            currentIndex++;
        }
        if (stopIndex != -1) {
            compactViewArray[currentIndex] = stopIndex;
            currentIndex++;
        }
        // copyOf trims the fixed three-slot array to the number of matches found.
        return Arrays.copyOf(compactViewArray, currentIndex);
    }

    @Override
    protected boolean b(i1 player) {
        return super.b(player);
    }
}
