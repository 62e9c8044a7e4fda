// Stand-in for the support library's PlaybackStateCompat and its builder b_2 (shortened names).
package android.support.v4.media.session;

public final class PlaybackStateCompat {
    public final int state;
    public final long position;
    public final float speed;
    public final long actions;

    PlaybackStateCompat(int state, long position, float speed, long actions) {
        this.state = state;
        this.position = position;
        this.speed = speed;
        this.actions = actions;
    }

    public static final class b_2 {
        private int state;
        private long position;
        private float speed;
        private long actions;

        public b_2 a(long actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Keeps no update time, unlike the library's builder, which also records the current
         * elapsed realtime.
         */
        public b_2 a(int state, long position, float speed) {
            this.state = state;
            this.position = position;
            this.speed = speed;
            return this;
        }

        public PlaybackStateCompat a() {
            return new PlaybackStateCompat(state, position, speed, actions);
        }
    }
}
