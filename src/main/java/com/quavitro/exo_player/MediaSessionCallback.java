/*
 * Passes four session callbacks to the player given at construction. c and d pass false or true to
 * player.c, while g and h pass the result of player.q() or player.n() to player.a.
 */
package com.quavitro.exo_player;

import android.support.v4.media.session.MediaSessionCompat;

import c.c.b.b.t1;

public class MediaSessionCallback extends MediaSessionCompat.c_2 {
    t1 player;

    public MediaSessionCallback(t1 player){
        this.player = player;
    }

    @Override
    public void c() {
        player.c(false);
    }

    @Override
    public void d() {
        player.c(true);
    }

    @Override
    public void g() {
        player.a(player.q());
    }

    @Override
    public void h() {
        player.a(player.n());
    }
}
