/*
 * Supplies the player notification with its content: a PendingIntent that reopens the given
 * activity's class, the video and channel names from VideoInfo, and artwork loaded in the
 * background. The artwork field is shared between the adapter and its BitmapLoadTask. Each artwork
 * request starts a new task, which writes the field on a worker thread and then, on the main
 * thread, passes a non-null bitmap to the callback.
 */
package custom;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import c.c.b.b.i1;

import com.google.android.exoplayer2.ui.l;
import com.google.android.exoplayer2.ui.m;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerNotificationAdapter implements l.d_2 {
    VideoInfo info;
    Context context;
    Activity activity;
    Bitmap artwork = null;

    public PlayerNotificationAdapter(Context context, VideoInfo info, Activity activity) {
        this.info = info;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public PendingIntent a(i1 player) {
        Intent intent = new Intent(context, activity.getClass());
        // Every call uses request code 0 and the same target class, so repeated calls resolve to
        // matching PendingIntents.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public Bitmap a(i1 player, l.b_2 callback) {
        // The load runs asynchronously and stores into artwork, so this call returns the bitmap
        // from an earlier load, or null the first time; the loaded one reaches the notification
        // through the callback.
        new PlayerNotificationAdapter.BitmapLoadTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return artwork;
    }

    @Override
    public String b(i1 player) {
        return info.getVideoName();
    }

    @Override
    public String c(i1 player) {
        return info.getChannelName();
    }

    @Override
    public CharSequence d(i1 player) {
        return m.a(this, player);
    }

    /**
     * Loads the artwork from one of two sources. A local video reads a png file named by its video
     * id from the app folder in the public Music directory. A remote video fetches its image URL
     * with the VideoInfo headers. IO and JSON errors are caught and leave artwork at its previous
     * value.
     */
    class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
        private final l.b_2 callback;

        public BitmapLoadTask(l.b_2 callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                if (info.isLocal()) {
                    //local resim al.
                    File appFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "\u015eark\u0131 Evreni");
                    // For video id abc the file is the app folder, then .images, then abc.png.
                    String path = appFolder.getPath() + File.separator + ".images" + File.separator + info.getVideoId() + ".png";
                    File file = new File(path);
                    // The file is reached through a FileProvider content URI whose authority is
                    // the package name plus ".provider", and it is read through the content
                    // resolver.
                    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                    artwork = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                } else {
                    //internetten çek.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    URL url;
                    HttpURLConnection connection = null;
                    url = new URL(info.getImageUrl());
                    connection = (HttpURLConnection) url.openConnection();
                    JSONObject headers = info.getHeaders();
                    // Every key in the headers object becomes a request header with its string
                    // value before the connection is opened.
                    Iterator<String> keys = headers.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        connection.setRequestProperty(key, headers.getString(key));
                    }
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream gives null when the response is not a decodable image, which
                    // clears any earlier artwork.
                    artwork = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException | JSONException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null artwork means the callback is not called, so the notification keeps whatever
            // bitmap the adapter returned earlier.
            if (artwork != null) callback.a(artwork);
        }
    }
}
