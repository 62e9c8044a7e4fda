// Stand-in for ExoPlayer's Player interface under its shortened name i1, with the event listener
// c_2. Only what the app and the other stand-ins call. States: 1 idle, 2 buffering, 3 ready,
// 4 ended.
package c.c.b.b;

import c.c.b.b.i2.q0;
import c.c.b.b.k2.k;

public interface i1 {
    /** A duration not known (yet). */
    long TIME_UNSET = Long.MIN_VALUE + 1;

    int getPlaybackState();

    boolean getPlayWhenReady();

    long getDuration();

    /** The playback position in ms. */
    long z();

    /** Stops: idle. */
    void D();

    /** Sets play-when-ready. */
    void c(boolean playWhenReady);

    /** Adds a listener. */
    void a(c_2 listener);

    void removeListener(c_2 listener);

    /** The listener. The player calls a(playWhenReady, state) and onPlayerError. */
    interface c_2 {
        default void a() {
        }

        default void a(int state) {
        }

        default void a(boolean isLoading) {
        }

        default void a(boolean playWhenReady, int playbackState) {
        }

        default void a(g1 playbackParameters) {
        }

        default void a(q0 trackGroups, k trackSelections) {
        }

        default void a(v1 timeline, int reason) {
        }

        default void a(v1 timeline, Object manifest, int reason) {
        }

        default void a(x0 mediaItem, int reason) {
        }

        default void b(int state) {
        }

        default void b(boolean shuffleModeEnabled) {
        }

        default void b(boolean playWhenReady, int reason) {
        }

        default void c(int state) {
        }

        default void c(boolean isPlaying) {
        }

        default void d(boolean isPlaying) {
        }

        default void onPlaybackStateChanged(int playbackState) {
        }

        default void onPlayerError(o0 error) {
        }
    }
}
