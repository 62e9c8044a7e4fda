/*
 * Parses a JSON string describing one video into fields (headers, uri, id, name, image URL,
 * channel and local flag). It also builds data sources that send the parsed headers with each
 * request. Parsing stops at the first missing or mistyped key, so the fields after it keep their
 * empty or false defaults.
 */
package custom;

import android.content.Context;

import c.c.b.b.l2.j0;
import c.c.b.b.l2.q;

import com.google.android.exoplayer2.upstream.v;
import com.google.android.exoplayer2.upstream.z;

import java.util.Iterator;

import org.json.JSONObject;

public class VideoInfo {
    private JSONObject headers = new JSONObject();
    private String uri = "";
    private String videoId = "";
    private String videoName = "";
    private String imageUrl = "";
    private String channelName = "";
    private boolean isLocal = false;

    /**
     * Keys are read in the order headers, uri, videoId, videoName, imageUrl, channelName, isLocal.
     * For example, JSON without imageUrl fills headers, uri, id and name, but channelName stays
     * empty and isLocal stays false. Invalid JSON leaves every field at its default.
     */
    public VideoInfo(String videoInfo) {
        try {
            JSONObject jsonObject = new JSONObject(videoInfo);
            headers = jsonObject.getJSONObject("headers");
            uri = jsonObject.getString("uri");
            videoId = jsonObject.getString("videoId");
            videoName = jsonObject.getString("videoName");
            imageUrl = jsonObject.getString("imageUrl");
            channelName = jsonObject.getString("channelName");
            isLocal = jsonObject.getBoolean("isLocal");
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call to the returned factory's a builds a new data source and sets every header key on
     * it, logging each pair. If reading a header fails, the error is printed and the data source
     * is returned with the headers set so far.
     */
    public z.a_2 createDataSourceFactory(Context context) {
        return new z.a_2() {

            @Override
            protected z a(z.f_2 f) {
                z dataSource = new v(j0.a(context, "com.quavitro")).a();
                try {
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        q.b("HEADERS", key + " - " + headers.getString(key));
                        dataSource.a(key, headers.getString(key));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return dataSource;
            }
        };
    }

    public String getChannelName() {
        return channelName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public JSONObject getHeaders() {
        return headers;
    }

    public String getUri() {
        return uri;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getVideoName() {
        return videoName;
    }

    public boolean isLocal() {
        return isLocal;
    }
}
