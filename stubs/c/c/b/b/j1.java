// Stand-in for the default-method helpers of ExoPlayer's listener (shortened name j1): each does
// nothing, like the listener's defaults.
package c.c.b.b;

public final class j1 {
    public static void a(i1.c_2 listener, int playbackState) {
    }

    public static void a(i1.c_2 listener, boolean isPlaying) {
    }

    public static void a(i1.c_2 listener, boolean playWhenReady, int reason) {
    }

    public static void a(i1.c_2 listener, v1 timeline, int reason) {
    }

    public static void a(i1.c_2 listener, x0 mediaItem, int reason) {
    }

    public static void b(i1.c_2 listener, int state) {
    }

    public static void b(i1.c_2 listener, boolean shuffleModeEnabled) {
    }
}
