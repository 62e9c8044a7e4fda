// Stand-in for ExoPlayer's TrackGroupArray (shortened name q0): only a type in the listener's signatures.
package c.c.b.b.i2;

public final class q0 {
}
