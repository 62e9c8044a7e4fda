// Stand-in for ExoPlayer's BasePlayer (shortened name g0): seeking in the current item, and the
// targets of the media session's two seeks.
package c.c.b.b;

public abstract class g0 implements i1 {
    private static final long FAST_FORWARD_MS = 15000;
    private static final long REWIND_MS = 5000;

    /** Seeks to positionMs in the current item. */
    public final void a(long positionMs) {
        // Always window 0, unlike the library's current window.
        a(0, positionMs);
    }

    public abstract void a(int windowIndex, long positionMs);

    /** The position a fast-forward goes to: 15 s on, at most the duration when it is known. */
    public long q() {
        long target = z() + FAST_FORWARD_MS;
        return getDuration() == TIME_UNSET ? target : Math.min(target, getDuration());
    }

    /** The position a rewind goes to: 5 s back, at least 0. */
    public long n() {
        return Math.max(0, z() - REWIND_MS);
    }
}
