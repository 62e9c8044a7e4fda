// Stand-in for ExoPlayer's PlaybackParameters (shortened name g1): only a type in the listener's signatures.
package c.c.b.b;

public final class g1 {
}
