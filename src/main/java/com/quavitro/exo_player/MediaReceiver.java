/*
 * Broadcast receiver that hands every received intent, with the session given at construction, to
 * androidx.media.k.a_2.a. The no-argument constructor leaves the session null.
 */
package com.quavitro.exo_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

public class MediaReceiver extends BroadcastReceiver {
    MediaSessionCompat session;
    public MediaReceiver(){}
    public MediaReceiver(MediaSessionCompat mediaSession){
        this.session = mediaSession;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        androidx.media.k.a_2.a(session, intent);
    }
}
