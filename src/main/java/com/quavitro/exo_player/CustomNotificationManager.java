/*
 * Subclass of the notification manager l that passes its constructor arguments and most overrides
 * straight to the superclass. One override keeps the builder the superclass returns in the public
 * builder field. Another picks the positions of the pause, play and stop action strings in the
 * given action list.
 */
package com.quavitro.exo_player;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.j_2;

import c.c.b.b.i1;

import com.google.android.exoplayer2.ui.l;

import java.util.Arrays;
import java.util.List;

public class CustomNotificationManager extends l {
    public j_2.e_2 builder;
    public CustomNotificationManager(Context context, String channelId, int notificationId, d_2 mediaDescriptionAdapter, f_2 notificationListener, c_2 customActionReceiver) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, notificationListener, customActionReceiver);
    }

    @Override
    protected j_2.e_2 a(i1 player, j_2.e_2 builder, boolean ongoing, Bitmap largeIcon) {
        // The field holds the builder from the latest call and stays null until the first one.
        return this.builder = super.a(player, builder, ongoing, largeIcon);
    }

    @Override
    protected List<String> a(i1 player) {
        return super.a(player);
    }

    @Override
    public void a() {
        super.a();
    }

    @Override
    protected int[] a(List<String> actionNames, i1 player) {

        int pauseButtonIndex = actionNames.indexOf("com.google.android.exoplayer.pause");
        int playButtonIndex = actionNames.indexOf("com.google.android.exoplayer.play");

        int stopButtonIndex = actionNames.indexOf("com.google.android.exoplayer.stop");

        // At most three positions are taken, one per action string, so three slots are enough.
        // Example: names [x, pause, stop] give pause 1, play -1 and stop 2, so the result is [1,
        // 2].
        int[] indices = new int[3];

        // Add the indices of the pause and play buttons, if they exist
        int nextIndex = 0;
        if (pauseButtonIndex != -1) indices[nextIndex++] = pauseButtonIndex;
        if (playButtonIndex != -1) indices[nextIndex++] = playButtonIndex;

        // Always add the index of the stop button
        indices[nextIndex++] = stopButtonIndex;

        // Truncate the array to the new size and return
        return Arrays.copyOf(indices, nextIndex);
    }

    @Override
    protected boolean b(i1 player) {
        return super.b(player);
    }
}
