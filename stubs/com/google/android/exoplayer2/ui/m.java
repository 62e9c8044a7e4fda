// Stand-in for the default method of ExoPlayer's notification description adapter (shortened
// name m): by default a notification has no sub text.
package com.google.android.exoplayer2.ui;

import c.c.b.b.i1;

public final class m {
    public static CharSequence a(l.d_2 adapter, i1 player) {
        return null;
    }
}
