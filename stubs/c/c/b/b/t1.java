// Stand-in for ExoPlayer's SimpleExoPlayer under its shortened name t1. A media player is a device
// here: nothing is decoded, but prepare (I()) really loads the source through its data source on
// a background thread. The position moves with the host's clock while ready and playing; at the
// end the player reports state 4. Listeners hear a(playWhenReady, state) only on a real change.
package c.c.b.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import c.c.b.b.i2.i0;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class t1 extends g0 {

    /** The builder: new t1.b_2(context).a(). */
    public static final class b_2 {
        /**
         * The context is ignored here, unlike ExoPlayer's builder, which needs it.
         */
        public b_2(Context context) {
        }

        public t1 a() {
            return new t1();
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<c_2> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = this::checkEnd;
    private i0 source;
    private int state = 1;
    private boolean playWhenReady = false;
    private long duration = TIME_UNSET;
    private long position = 0;
    private long positionTime = 0;
    private int loads = 0;
    private boolean d;

    private t1() {
    }

    @Override
    public void a(c_2 listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(c_2 listener) {
        listeners.remove(listener);
    }

    /** Sets the media source. */
    public void a(i0 mediaSource) {
        source = mediaSource;
    }

    /** A setting the app turns on; kept, nothing here acts on it. */
    public void d(boolean value) {
        d = value;
    }

    /** Prepares: buffering until the source has loaded, then ready; idle with an error if it fails. */
    public void I() {
        if (source == null) return;
        final int load = ++loads;
        final i0 loading = source;
        duration = TIME_UNSET;
        position = 0;
        setState(playWhenReady, 2);
        new Thread(() -> {
            try {
                long loadedDuration = loading.a();
                handler.post(() -> {
                    if (load != loads) return;
                    duration = loadedDuration;
                    setState(playWhenReady, 3);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (load != loads) return;
                    for (c_2 listener : listeners) listener.onPlayerError(new o0(e));
                    setState(playWhenReady, 1);
                });
            }
        }).start();
    }

    /** Stops: idle, and a load still running is dropped. */
    @Override
    public void D() {
        loads++;
        setState(playWhenReady, 1);
    }

    /** Releases: idle, a running load dropped, and no listener told anything again. */
    public void release() {
        loads++;
        listeners.clear();
        handler.removeCallbacks(endCheck);
        state = 1;
    }

    @Override
    public void c(boolean playWhenReady) {
        setState(playWhenReady, state);
    }

    @Override
    public void a(int windowIndex, long positionMs) {
        // The window index is ignored here; ExoPlayer seeks within that window and throws for one
        // outside the timeline.
        freezePosition();
        position = Math.max(0, duration == TIME_UNSET ? positionMs : Math.min(positionMs, duration));
        if (state == 4) {
            setState(playWhenReady, 3);
        } else {
            scheduleEnd();
        }
    }

    @Override
    public long z() {
        if (state != 3 || !playWhenReady) return position;
        long now = position + SystemClock.uptimeMillis() - positionTime;
        return duration == TIME_UNSET ? now : Math.min(now, duration);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    private void freezePosition() {
        position = z();
        positionTime = SystemClock.uptimeMillis();
    }

    private void setState(boolean newPlayWhenReady, int newState) {
        freezePosition();
        boolean changed = newPlayWhenReady != playWhenReady || newState != state;
        playWhenReady = newPlayWhenReady;
        state = newState;
        scheduleEnd();
        if (changed) {
            for (c_2 listener : listeners) listener.a(newPlayWhenReady, newState);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (state == 3 && playWhenReady && duration != TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, duration - z()));
        }
    }

    private void checkEnd() {
        if (state == 3 && z() >= duration) {
            setState(playWhenReady, 4);
        } else {
            scheduleEnd();
        }
    }
}
