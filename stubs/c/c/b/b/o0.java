// Stand-in for ExoPlayer's playback error (shortened name o0).
package c.c.b.b;

public final class o0 extends Exception {
    public o0(Throwable cause) {
        super(cause);
    }
}
