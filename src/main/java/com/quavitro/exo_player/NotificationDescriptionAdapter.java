/*
 * Supplies a notification's title, description, tap intent and large icon from values fixed at
 * construction. The icon is loaded on the thread pool and stored in largeIcon. Local items read a
 * PNG through a FileProvider, and other items fetch it over HTTP with JSON request headers. When a
 * load finishes, the icon goes to the callback given with the request, while the request itself
 * returns whatever largeIcon held before.
 */
package com.quavitro.exo_player;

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
import android.util.Log;

import androidx.core.content.FileProvider;

import c.c.b.b.i1;

import com.google.android.exoplayer2.ui.l;
import com.quavitro.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDescriptionAdapter implements l.d_2 {
    String imageUrl;
    String title;
    boolean isLocal;
    String imageName;
    String requestHeaders;
    /**
     * Written by background loads and read on the main thread. A load that throws leaves the
     * earlier icon in place.
     */
    Bitmap largeIcon = null;
    String description;
    Context context;
    private static String TAG = "EXOPLAYER_DescriptionAdapter";

    static String getTag(){
        return TAG;
    }

    public NotificationDescriptionAdapter(Context context,
                                          String title,
                                          String description,
                                          String imageUrl,
                                          boolean isLocal,
                                          String imageName,
                                          String requestHeaders){
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.context = context;
        this.imageName = imageName;
        this.requestHeaders = requestHeaders;
        this.isLocal = isLocal;
    }

    @Override
    public PendingIntent a(i1 player) {
        Intent intent = new Intent(context, MainActivity.class);
        // Uses request code 0 and no flags, so repeated calls match the same pending intent that
        // opens MainActivity.
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public Bitmap a(i1 player, l.b_2 callback) {

        // The load runs asynchronously, so this call returns whatever icon an earlier load left;
        // the loaded icon reaches the notification through the callback.
        new BitmapLoadTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return largeIcon;
    }

    @Override
    public String b(i1 player) {
        return title;
    }

    @Override
    public String c(i1 player) {
        return description;
    }

    @Override
    public CharSequence d(i1 player) {
        return null;
    }

    class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
        private final l.b_2 callback;

        BitmapLoadTask(l.b_2 callback){
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                if(isLocal){
                    File appFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "\u015eark\u0131 Evreni");
                    // Example: imageName abc gives the path of abc.png inside the hidden .images
                    // folder, under the app's folder in the public Music directory.
                    String path = appFolder.getPath()+File.separator+".images"+File.separator+imageName+".png";
                    Log.e(getTag(), path);
                    File file  = new File(path);
                    // The authority is the package name plus .provider. It has to match a
                    // FileProvider declared for this app, and the file must lie in a path that
                    // provider shares.
                    Uri photoURI = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".provider",
                            file);
                    largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(),photoURI);
                }else{
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();

                    //load headers
                    JSONObject headerJson = new JSONObject(requestHeaders);
                    Iterator<String> keys = headerJson.keys();
                    while( keys.hasNext() ) {
                        String key = keys.next();
                        String value = headerJson.getString(key);
                        connection.setRequestProperty(key, value);
                    }


                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream gives null for data it cannot decode. That sets largeIcon to
                    // null, so the callback is skipped.
                    Bitmap bmp = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    largeIcon = bmp;

                }


            } catch (IOException e) {
                e.printStackTrace();
                Log.e(getTag(), String.valueOf(e.getMessage()));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(getTag(), String.valueOf(e.getMessage()));
            } catch (Exception e){
                e.printStackTrace();
                Log.e(getTag(), String.valueOf(e.getMessage()));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the load. Because failures do not reset largeIcon, an
            // icon from an earlier load can be delivered here.
            if (largeIcon != null) callback.a(largeIcon);
        }
    }
}
