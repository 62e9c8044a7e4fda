// Stand-in for ExoPlayer's Timeline (shortened name v1): only a type in the listener's signatures.
package c.c.b.b;

public final class v1 {
}
