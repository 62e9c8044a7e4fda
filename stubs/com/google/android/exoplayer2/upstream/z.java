// Stand-in for ExoPlayer's HTTP data source (shortened name z): opens a URI over HTTP with the
// user agent and the request properties set by a(key, value). a_2 is the base of factories whose
// a(f_2) makes the source; f_2 the factory's default request properties (none are set here).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class z implements DataSource {

    public static final class f_2 {
    }

    public abstract static class a_2 implements DataSource.Factory {
        private final f_2 defaultRequestProperties = new f_2();

        @Override
        public final DataSource createDataSource() {
            return a(defaultRequestProperties);
        }

        protected abstract z a(f_2 requestProperties);
    }

    private final String userAgent;
    private final Map<String, String> requestProperties = new LinkedHashMap<>();

    z(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Sets a request property (header). */
    public void a(String key, String value) {
        requestProperties.put(key, value);
    }

    @Override
    public InputStream open(Uri uri) throws IOException {
        // No connect or read timeout is set, unlike ExoPlayer's default of 8 seconds each.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        for (Map.Entry<String, String> property : requestProperties.entrySet()) {
            connection.setRequestProperty(property.getKey(), property.getValue());
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("Response code: " + code);
        }
        return connection.getInputStream();
    }
}
