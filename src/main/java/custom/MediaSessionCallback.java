package custom;

import android.support.v4.media.session.MediaSessionCompat;

import c.c.b.b.g0;
import c.c.b.b.t1;

public class MediaSessionCallback extends MediaSessionCompat.c_2 {

    t1 player;

    public MediaSessionCallback(t1 player){
        this.player = player;
    }

    @Override
    public void c() {
        // Clears play-when-ready, pausing playback.
        player.c(false);
    }

    @Override
    public void d() {
        // Sets play-when-ready, starting or resuming playback.
        player.c(true);
    }

    @Override
    public void g() {
        g0 basePlayer = player;
        // Seeks to the value returned by q, cast to long.
        basePlayer.a((long) basePlayer.q());
    }

    @Override
    public void h() {
        g0 basePlayer = player;
        // Seeks to the value returned by n, cast to long.
        basePlayer.a((long) basePlayer.n());
    }


}
