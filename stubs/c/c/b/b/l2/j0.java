// Stand-in for ExoPlayer's Util (shortened name j0): the user agent.
package c.c.b.b.l2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class j0 {
    public static String a(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // Unlike ExoPlayer's, no trailing ExoPlayerLib version is appended.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
