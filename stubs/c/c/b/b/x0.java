// Stand-in for ExoPlayer's MediaItem (shortened name x0): the item's URI.
package c.c.b.b;

import android.net.Uri;

public final class x0 {
    public final Uri uri;

    private x0(Uri uri) {
        this.uri = uri;
    }

    public static x0 a(Uri uri) {
        return new x0(uri);
    }
}
