// Stand-in for ExoPlayer's TrackSelectionArray (shortened name k): only a type in the listener's signatures.
package c.c.b.b.k2;

public final class k {
}
