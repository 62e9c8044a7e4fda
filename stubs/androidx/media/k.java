// Stand-in for androidx.media's MediaButtonReceiver under its shortened name k: a_2.a hands a
// media-button intent's key to the session's callback.
package androidx.media;

import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

public class k {
    public static class a_2 {
        public static KeyEvent a(MediaSessionCompat session, Intent intent) {
            if (session == null || session.getCallback() == null || intent == null
                    || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return null;
            }
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (key == null || key.getAction() != KeyEvent.ACTION_DOWN) {
                return key;
            }
            MediaSessionCompat.c_2 callback = session.getCallback();
            // Only four keys reach the callback here. The library sends every key through the
            // session's controller, where play-pause, skip and stop also act.
            switch (key.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    callback.c();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    callback.d();
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    callback.g();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    callback.h();
                    break;
            }
            return key;
        }
    }
}
