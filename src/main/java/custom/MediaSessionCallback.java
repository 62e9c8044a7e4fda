package custom;

import android.support.v4.media.session.MediaSessionCompat;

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
        // Seeks to the position q returns.
        player.a(player.q());
    }

    @Override
    public void h() {
        // Seeks to the position n returns.
        player.a(player.n());
    }


}
