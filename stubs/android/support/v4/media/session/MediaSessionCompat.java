// Stand-in for the support library's MediaSessionCompat, members under their shortened names: it
// keeps its flags, media-button receiver, playback state and callback; no system session.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.Context;

public class MediaSessionCompat {

    /** The session's callback: c() pause, d() play, g() fast-forward, h() rewind. */
    public abstract static class c_2 {
        public void c() {
        }

        public void d() {
        }

        public void g() {
        }

        public void h() {
        }
    }

    /** Identifies a session to a media notification. */
    public static final class Token {
        private final String tag;

        Token(String tag) {
            this.tag = tag;
        }
    }

    private final Token token;
    private int flags;
    private PendingIntent mediaButtonReceiver;
    private PlaybackStateCompat playbackState;
    private c_2 callback;

    /**
     * No platform session is made and the context is ignored, unlike the support library.
     */
    public MediaSessionCompat(Context context, String tag) {
        this.token = new Token(tag);
    }

    public void a(int flags) {
        this.flags = flags;
    }

    public void a(PendingIntent mediaButtonReceiver) {
        this.mediaButtonReceiver = mediaButtonReceiver;
    }

    public void a(PlaybackStateCompat state) {
        this.playbackState = state;
    }

    public void a(c_2 callback) {
        this.callback = callback;
    }

    public Token b() {
        return token;
    }

    /** Releases the session: its callback hears nothing more. */
    public void release() {
        callback = null;
    }

    public c_2 getCallback() {
        return callback;
    }
}
