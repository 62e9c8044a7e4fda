// Stand-in for ExoPlayer's DefaultDataSourceFactory (shortened name t): its sources read files
// (a path or a file: URI) directly and anything else over HTTP.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.FileInputStream;

public class t implements DataSource.Factory {
    private final v httpDataSourceFactory;

    public t(Context context, String userAgent) {
        httpDataSourceFactory = new v(userAgent);
    }

    @Override
    public DataSource createDataSource() {
        DataSource http = httpDataSourceFactory.a();
        // No asset, content or raw URIs, unlike ExoPlayer's.
        return uri -> uri.getScheme() == null || "file".equals(uri.getScheme())
                ? new FileInputStream(uri.getPath())
                : http.open(uri);
    }
}
