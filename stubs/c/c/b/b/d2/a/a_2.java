// Stand-in for ExoPlayer's MediaSessionConnector (shortened name a_2): keeps the session's
// playback state in step with the player.
package c.c.b.b.d2.a;

import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import c.c.b.b.i1;

public final class a_2 {
    // PlaybackStateCompat's states.
    private static final int STATE_NONE = 0;
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_BUFFERING = 6;

    private final MediaSessionCompat mediaSession;

    public a_2(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    /** Sets the player. */
    public void a(i1 player) {
        update(player);
        player.a(new i1.c_2() {
            @Override
            public void a(boolean playWhenReady, int playbackState) {
                update(player);
            }
        });
    }

    private void update(i1 player) {
        int state;
        switch (player.getPlaybackState()) {
            case 2:
                state = player.getPlayWhenReady() ? STATE_BUFFERING : STATE_PAUSED;
                break;
            case 3:
                state = player.getPlayWhenReady() ? STATE_PLAYING : STATE_PAUSED;
                break;
            case 4:
                state = STATE_STOPPED;
                break;
            default:
                state = STATE_NONE;
        }
        // Speed is fixed at 1.0 and no actions are set, while the library's connector takes speed
        // from the player's parameters and publishes the supported actions.
        mediaSession.a(new PlaybackStateCompat.b_2().a(state, player.z(), 1.0f).a());
    }
}
