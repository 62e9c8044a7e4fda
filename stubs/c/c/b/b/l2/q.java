// Stand-in for ExoPlayer's Log (shortened name q).
package c.c.b.b.l2;

import android.util.Log;

public final class q {
    public static void b(String tag, String message) {
        Log.d(tag, message);
    }
}
