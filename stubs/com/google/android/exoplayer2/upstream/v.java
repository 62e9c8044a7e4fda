// Stand-in for ExoPlayer's DefaultHttpDataSourceFactory (shortened name v): a() makes an HTTP
// data source with the user agent.
package com.google.android.exoplayer2.upstream;

public class v {
    private final String userAgent;

    public v(String userAgent) {
        this.userAgent = userAgent;
    }

    public z a() {
        return new z(userAgent);
    }
}
