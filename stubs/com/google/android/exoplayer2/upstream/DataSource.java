// Stand-in for ExoPlayer's DataSource and its Factory: opens a URI for reading.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(Uri uri) throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
