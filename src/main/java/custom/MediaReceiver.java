/*
 * Forwards each received broadcast intent, together with the stored media session, to the static
 * a_2.a helper; the no-argument constructor leaves mediaSession null.
 */
package custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;

public class MediaReceiver extends BroadcastReceiver {
    MediaSessionCompat mediaSession;

    public MediaReceiver(){}
    public MediaReceiver(MediaSessionCompat mediaSession){
        this.mediaSession = mediaSession;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        androidx.media.k.a_2.a(mediaSession,intent);
    }
}
