/*
 * Carries one audio or video download from request to a recorded entry in the .quavitro.settings
 * file. A task is built either from a request object plus an Android context, or from a saved
 * settings entry. start runs download on a new thread, which waits for a network and streams the
 * file into a folder under the public music or movies directory. Failed reads are retried over
 * ranged reconnections, and the loop watches status for a cancel set from another thread. Progress
 * and errors go to Flutter through a MethodChannel on the main thread. A successful task is handed
 * to DownloadQueue.enqueue, which calls saveToSettings to append its entry and request a media
 * scan.
 */
package com.quavitro.download_manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavitro.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask {

    /**
     * Sent to Flutter as the task id in progress and error messages; the initial value remains if
     * a constructor stops before reading this key.
     */
    private String downloadUniqueId      = "_DOWNLOAD_UNIQUE_ID_";
    private File   outputFile;
    private String videoId               = "";
    private String videoName             = "";
    /**
     * External storage root, where saveToSettings looks for the settings file; only the request
     * constructor sets it.
     */
    private String storageDir            = "";
    /**
     * Byte length from the Content-Length header. It is Integer.MAX_VALUE while that header is
     * absent, and the bytes actually read once such a download ends.
     */
    private int    fileSize              = 0;
    private String downloadLink          = "";
    private String savedDir              = "";
    private DownloadType   downloadType   = DownloadType.unknown;
    /**
     * volatile because setStatus may write cancel from another thread while the download loop
     * polls this field.
     */
    private volatile DownloadState status = DownloadState.unknown;
    private String         downloadError  = "";
    /**
     * Track metadata: saveToSettings copies videoId, videoName, duration, imageUrl and channelName
     * from it, and downloadImage reads imageUrl.
     */
    private JSONObject     music          = new JSONObject();
    private String         saveFilePath   = "";
    private DownloadCallback callback      ;
    /**
     * Set when the percentage passes 99 or when a download without a length header reaches end of
     * stream. If it is still false when the loop stops, download reports an error.
     */
    private boolean completed            = false;
    /**
     * Last percentage reported to Flutter; download compares against it to report only about every
     * second point.
     */
    private int downloadedFilePercent    = 0;
    /**
     * Needed for the connectivity check and the media scan broadcast; restored tasks have none.
     */
    private Context context              = null;
    private long downloadedAt            = 0;
    /**
     * Text of a JSON object mapping request header names to values, applied to both the image
     * request and the file request.
     */
    private String headers               = "";
    private final Pattern charsetPattern = Pattern.compile("(?i)\\bcharset=\\s*\"?([^\\s;\"]*)");

    /**
     * Restores a finished task from a settings entry. Keys are read in order and a missing one
     * stops the rest, so status becomes waiting only when every key was present; otherwise it
     * stays unknown. Neither a context nor a storage root is set.
     */
    public DownloadTask(JSONObject saved) {
        try {
            this.headers = saved.getString("headers");
            this.fileSize = saved.getInt("fileSize");
            this.savedDir = saved.getString("savedDir");
            this.saveFilePath = saved.getString("saveFilePath");
            this.downloadUniqueId = saved.getString("downloadUniqueId");
            this.downloadLink = saved.getString("downloadLink");
            this.videoId = saved.getString("videoId");
            this.videoName = saved.getString("videoName");
            this.downloadedAt = saved.getLong("downloadedAt");
            this.music = saved.getJSONObject("music");
            this.downloadType = DownloadType.fromCode(saved.getInt("downloadType"));
            this.status = DownloadState.waiting;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * saveFilePath, savedDir and fileSize are not in the request; download fills them in.
     */
    public DownloadTask(JSONObject msg, Context ctx) {
        try {
            this.downloadUniqueId = msg.getString("downloadUniqueId");
            this.downloadLink     = msg.getString("downloadLink");
            this.headers          = msg.getString("headers");
            this.videoId          = msg.getString("videoId");
            this.videoName        = msg.getString("videoName");
            this.storageDir       = Environment.getExternalStorageDirectory().toString();
            this.music            = msg.getJSONObject("music");
            this.downloadType     = DownloadType.fromCode(msg.getInt("downloadType"));
            this.status           = DownloadState.waiting;
            context               = ctx;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the task's JSON to Flutter as DOWNLOAD_MANAGER_INFO. Unless forced, a call within 1000
     * ms of DownloadQueue.lastUpdate is dropped: with lastUpdate at 0 ms, a call at 400 ms is
     * skipped and one at 1000 ms is sent. Nothing is sent while MainActivity.messenger is null.
     */
    private void  sendProgress(boolean force) {
        if(MainActivity.messenger == null)
            return;

        Calendar calendar = Calendar.getInstance();

        if(!force && calendar.getTimeInMillis() - DownloadQueue.getInstance().lastUpdate.getTimeInMillis() < 1000) {
            return;
        }

        // send -> event
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // send -> event
                new MethodChannel(MainActivity.messenger, "app.sarki.evreni/to_flutter").invokeMethod("DOWNLOAD_MANAGER_INFO", toJson().toString());
            }
        });
    }
    /**
     * Finds the charset parameter case-insensitively and stops at whitespace, a semicolon or a
     * quote: text/html; Charset="utf-8" gives UTF-8. Returns null for a null header or one without
     * a charset.
     */
    private String parseCharset(String contentType) {
        if (contentType == null) return null;
        Matcher matcher = charsetPattern.matcher(contentType);
        if (matcher.find()) {
            return matcher.group(1).trim().toUpperCase();
        }
        return null;
    }


    /**
     * Sends DOWNLOAD_MANAGER_ERROR with a JSON body holding this task's id and the message, posted
     * to the main thread like progress. Skipped while no messenger is set.
     */
    private void sendError(String err) {


        if(MainActivity.messenger == null)
            return;

        // send -> event
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject js = new JSONObject();
                try {
                    js.put("id", downloadUniqueId);
                    js.put("message", err);
                }
                catch (Exception ignored) {}


                // send -> event
                new MethodChannel(MainActivity.messenger, "app.sarki.evreni/to_flutter").invokeMethod("DOWNLOAD_MANAGER_ERROR", js.toString());
            }
        });
    }


    /**
     * Fetches the cover image from music.imageUrl with the task's headers and stores it as videoId
     * plus .png in a hidden .images folder inside the music folder. Every failure is printed and
     * swallowed, including headers that are not JSON or a missing imageUrl, so download carries on
     * without the image.
     */
    private void downloadImage() {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Şarkı Evreni");
            if (!dir.exists())
                dir.mkdirs();

            File imgsDir = new File(dir, ".images");

            if(!imgsDir.exists())
                imgsDir.mkdirs();


            File outFile = new File(imgsDir, this.videoId + ".png");
            // Rejects a videoId that would place the file outside .images. With videoId ../x the
            // canonical path lands in the music folder itself, not under .images, so the
            // IOException skips the fetch.
            if (!outFile.getCanonicalPath().startsWith(imgsDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid image path: " + this.videoId);
            }
            String out = outFile.getPath();

            URL myUrl = new URL(this.music.getString("imageUrl"));
            HttpURLConnection urlConnection = (HttpURLConnection) myUrl.openConnection();

            // headers
            JSONObject headers = new JSONObject(this.headers);
            Iterator<String> it =  headers.keys();

            while (it.hasNext()) {
                String key = it.next();
                urlConnection.setRequestProperty(key, headers.getString(key));
                Log.e("DOWNLOAD_TASK", key);
            }



            int fileLength = urlConnection.getContentLength();
            // Read to the end, as a response without a length header gives -1.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(fileLength, 0));
            try (DataInputStream stream = new DataInputStream(urlConnection.getInputStream())) {
                byte[] chunk = new byte[4096];
                for (int n; (n = stream.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
            }
            // The whole image is held in memory and written in one go.
            byte[] buffer = bytes.toByteArray();

            try (DataOutputStream fos = new DataOutputStream(new FileOutputStream(out))) {
                fos.write(buffer);
                fos.flush();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Answers from the active network's connected flag; without a context the answer is false.
     */
    private boolean isNetworkConnected() {
        if(context == null) {
            Log.e("DOWNLOAD_TASK", "Context boş Internet Kontrol Edilemez !!!");
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Drops every character listed in invalidChars (pipe, backslash, question mark, star, angle
     * brackets, double quote, colon, plus, square brackets, slash, single quote) and keeps the
     * rest in order, so Rock/Pop: Live becomes RockPop Live.
     */
    String sanitizeFileName(String fileName) {
        String invalidChars = "|\\?*<\":>+[]/'";

        final StringBuilder sb = new StringBuilder();

        for (char c : fileName.toCharArray()) {
            if (invalidChars.indexOf(c) == -1) {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * Stamps downloadedAt with the current time and appends this task's entry to the audios or
     * videos array of the settings file under storageDir. It then rewrites the file, asks the
     * media scanner to index the saved file and forces a progress update. DownloadQueue.startNext
     * calls it after a successful download.
     */
    void saveToSettings() {
        this.downloadedAt = new Date().getTime();
        StringBuilder text = new StringBuilder();
        JSONObject settings = null;
        File file = new File(storageDir + "/.quavitro.settings");

        try {
            if(file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }


                br.close();
            }

            settings = new JSONObject(text.toString());
        }
        catch (Exception E) {
            Log.e("DOWNLOAD_TASK", E.getMessage());
            // A file that is there but unreadable is kept, not replaced by this entry alone.
            if (file.exists()) return;
        }


        // Keys match what the restoring constructor reads, plus duration, imageUrl and channelName
        // copied from music. A music object lacking any of those keys throws here, so nothing is
        // written and only a log line remains.
        try {
            JSONObject downloaded = new JSONObject();
            downloaded.put("music", this.music);
            downloaded.put("downloadUniqueId", this.downloadUniqueId);
            downloaded.put("saveFilePath", this.saveFilePath);
            downloaded.put("headers", this.headers);
            downloaded.put("downloadLink", this.downloadLink);
            downloaded.put("savedDir", this.savedDir);
            downloaded.put("downloadedAt", this.downloadedAt);
            downloaded.put("fileSize", this.fileSize);
            downloaded.put("downloadType", this.downloadType.getCode());
            downloaded.put("videoId", this.music.getString("videoId"));
            downloaded.put("videoName", this.music.getString("videoName"));
            downloaded.put("duration", this.music.getString("duration"));
            downloaded.put("imageUrl", this.music.getString("imageUrl"));
            downloaded.put("channelName", this.music.getString("channelName"));

            JSONObject settingsUpdated = null;
            // Without parsed settings a new object is built with both arrays, so later loads find
            // each key; only the array for this type holds the entry.
            if (settings == null) {
                settingsUpdated = new JSONObject();
                JSONArray entries = new JSONArray();

                entries.put(downloaded);

                if(downloadType == DownloadType.audio) {
                    settingsUpdated.put("audios", entries);
                    settingsUpdated.put("videos", new JSONArray());
                }
                else if(downloadType == DownloadType.video) {
                    settingsUpdated.put("videos", entries);
                    settingsUpdated.put("audios", new JSONArray());
                }
                else {
                    // An unknown type returns without writing, which also skips the final progress
                    // update.
                    return;
                }
            }
            else {
                // An existing object must already hold the array for this type, or getJSONArray
                // throws and the file stays as it was.
                if(downloadType == DownloadType.audio) {
                    JSONArray audios = settings.getJSONArray("audios");
                    audios.put(downloaded);
                    settings.put("audios", audios);

                }
                else if(downloadType == DownloadType.video) {
                    JSONArray videos = settings.getJSONArray("videos");
                    videos.put(downloaded);
                    settings.put("videos", videos);
                }
                else {
                    return;
                }

                settingsUpdated = settings;
            }

            // The whole file is rewritten with the updated object.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(settingsUpdated.toString());
            }

            // Requests that the media scanner index the saved file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(new File(this.saveFilePath));
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);

        }
        catch (Exception E) {
            Log.e("DOWNLOAD_TASK", E.getMessage());
        }

        // Forced, so the one-second throttle cannot drop it.
        sendProgress(true);
    }




    /**
     * Setting cancel stops a running download at its next check; download then deletes the partial
     * file and skips the error report.
     */
    public void setStatus(DownloadState status) {
        this.status = status;
    }

    /**
     * Status turns downloading before the thread starts, so countDownloading sees the task at
     * once. download invokes the stored callback when it ends.
     */
    public void start(DownloadCallback callback) {
        this.status = DownloadState.downloading;
        this.callback = callback;

        Thread thread = new Thread() {
            @Override
            public void run() {
                download();
            }
        };

        thread.start();
    }


    /**
     * Runs on the thread from start. It returns early with only downloadError set when there is no
     * context. Every other path invokes the callback, ending in downloaded, cancel or error.
     */
    public void download() {
        downloadError = "";
        int total;

        // foto indir
        if(this.downloadType == DownloadType.audio) {
            downloadImage();
        }

        // context boş ise video indirilemez
        if(context == null) {
            Log.e("DOWNLOAD_TASK", "Context boş video indirilemez !!!");
            downloadError = "Context was null on native code";
            return;
        }

        try {
            // internet kontrol
            while (!isNetworkConnected()) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }


            // A cancel that arrives during the wait ends the task here, before any connection is
            // made.
            if(this.status == DownloadState.cancel) {
                this.callback.onFinished();
                return;
            }

            DownloadQueue.getInstance().active = true;


            Log.e("DOWNLOAD_TASK", this.downloadLink);
            URL url = new URL(this.downloadLink);
            // Connect and read timeouts are 600000 ms, ten minutes each, and redirects are not
            // followed.
            URLConnection connection = url.openConnection();
            ((HttpURLConnection) connection).setConnectTimeout(600000);
            ((HttpURLConnection) connection).setReadTimeout(600000);
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            ((HttpURLConnection) connection).setRequestProperty("User-Agent","Mozilla/5.0...");

            // headers
            try {
                // These are applied after the User-Agent, so a User-Agent key here replaces it.
                // Invalid JSON is logged and leaves out any remaining headers.
                JSONObject headers = new JSONObject(this.headers);
                Iterator<String> it =  headers.keys();

                while (it.hasNext()) {
                    String key = it.next();
                    connection.setRequestProperty(key, headers.getString(key));
                    Log.e("DOWNLOAD_TASK", key);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("DOWNLOAD_TASK", "ERROR " + e.getMessage());
            }

            connection.setUseCaches(false);


            // Reading a response header opens the connection, so every request property has to be
            // set before this point.
            String contentType = connection.getContentType();
            // Without the header contentLength is Integer.MAX_VALUE, and the read loop checks for
            // that value to treat end of stream as completion.
            int contentLength = connection.getHeaderFieldInt("Content-Length", Integer.MAX_VALUE);
            fileSize = contentLength;
            String charset = parseCharset(contentType);

            String contentDisposition = connection.getHeaderField("Content-Disposition");

            String fileName = sanitizeFileName(videoName);

            // Both the music and the movies folders are created whatever the type.
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Şarkı Evreni");
            if(!dir.exists()) {
                dir.mkdirs();
            }


            File dirV = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Şarkı Evreni");
            if(!dirV.exists()) {
                dirV.mkdirs();
            }


            String ext = "";
            if(this.downloadType == DownloadType.audio) {
                savedDir = dir.getPath();
                ext = ".mp3";
            }

            if(this.downloadType == DownloadType.video) {
                savedDir = dirV.getPath();
                ext = ".mp4";
            }


            // For an audio task named Song: One this is the music folder path plus /Song One.mp3;
            // a file already at that path is deleted first.
            saveFilePath = savedDir + File.separator + fileName + ext;
            outputFile  = new File(saveFilePath);
            if(outputFile.exists())
                outputFile.delete();

            // A failure status or network error here throws into the IOException handler below and
            // ends as an error.
            InputStream inputStream = connection.getInputStream();
            FileOutputStream fileOutputStream = new FileOutputStream(saveFilePath);

            byte data[] = new byte[4096];
            int count = 0;
            total = 0;

            // Each pass writes one chunk of up to 4096 bytes. The loop ends on cancel, end of
            // stream, or 1200 failed reads in a row.
            while (true) {

                if(this.status == DownloadState.cancel) {
                    outputFile.delete();
                    break;
                }

                // en fazla 1200 okuma denemesi
                // Without a successful read (all failed, or a cancel) count stays -1, which ends
                // the download.
                count = -1;
                for (int i = 0; i < 1200; i++) {

                    if(this.status == DownloadState.cancel) {
                        outputFile.delete();
                        break;
                    }

                    try {
                        count = inputStream.read(data);
                        // Without a length header the end of the stream is the end of the file, and
                        // its size is what was read.
                        if (count == -1 && contentLength == Integer.MAX_VALUE) {
                            completed = true;
                            fileSize = total;
                        }
                        break;
                    }
                    catch (Exception e) {
                        Log.e("DOWNLOAD_TASK", "ERROR " + e.getMessage());
                        // After a failed read it waits 3 seconds and opens a new connection. With
                        // 1200 tries that allows at least an hour of retries for a single chunk.
                        try {
                            Thread.sleep(3000);

                            // yeni connection ve tekrar strem devam edilmeli
                            connection = url.openConnection();
                            ((HttpURLConnection) connection).setConnectTimeout(600000);
                            ((HttpURLConnection) connection).setReadTimeout(600000);
                            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                            ((HttpURLConnection) connection).setRequestProperty("User-Agent", "Mozilla/5.0...");

                            connection.setUseCaches(false);
                            // Asks the server to resume after the bytes already written: after
                            // 8192 bytes the header is bytes=8192-. The output stream stays open
                            // and keeps appending.
                            connection.setRequestProperty("Range", "bytes=" + total + "-");

                            try {
                                JSONObject headers = new JSONObject(this.headers);
                                Iterator<String> it =  headers.keys();

                                while (it.hasNext()) {
                                    String key = it.next();
                                    connection.setRequestProperty(key, headers.getString(key));
                                }
                            }
                            catch (Exception x) {
                                x.printStackTrace();
                            }
                            connection.connect();
                            inputStream = connection.getInputStream();
                        }
                        catch (Exception err) {
                            // A failed reconnection is only logged; the next try reads from the
                            // stream still held in inputStream.
                            Log.e("DOWNLOAD_TASK", "reconnection error" + err.getMessage());
                        }
                    }

                }

                if (count == -1) {
                    break;
                }

                DownloadQueue.getInstance().active = true;
                total += count;

                // With a length of 1000000 bytes and 12288 read, percent is 1. Without a length
                // header the divisor is Integer.MAX_VALUE, so percent stays 0 and nothing is
                // reported mid-download.
                double currentDownloaded = (total * 1.0);
                double currentFileSize = (contentLength * 1.0);
                int percent = (int) ((currentDownloaded / currentFileSize) * 100);

                fileOutputStream.write(data, 0, count);

                // The first change from 0 is reported, then only rises of at least two points (1
                // to 3 but not 1 to 2), plus any value above 99, which also marks the task
                // complete. sendProgress can still drop a report inside its one-second window.
                if(downloadedFilePercent == 0 || percent > downloadedFilePercent + 1 || percent > 99) {
                    if(percent != downloadedFilePercent) {
                        downloadedFilePercent = percent;

                        sendProgress(false);
                        completed = percent > 99;
                    }
                }
            }
            fileOutputStream.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            downloadError = e.getMessage();
            Log.e("DOWNLOAD_TASK", "IOException" + e.getMessage());
            Log.e("DOWNLOAD_TASK", "IOException" + e.getLocalizedMessage());
        }
        catch (Exception e) {
            Log.e("DOWNLOAD_TASK", "Exception" + e.getMessage());
            downloadError = e.getMessage();
            e.printStackTrace();
        }

        // Stopping short of 100 percent counts as an error unless cancelled, for example when the
        // server closes the stream early or an exception occurs. Flutter gets the message and the
        // partial file is deleted.
        if(!completed && this.status != DownloadState.cancel) {
            sendError(downloadError);
            this.status = DownloadState.error;
            if(outputFile != null && outputFile.exists())
                outputFile.delete();
        }

        // Only a task neither cancelled nor failed becomes downloaded. enqueue then saves it to
        // the settings file on this thread, before the callback runs.
        if(!(this.status == DownloadState.cancel || this.status == DownloadState.error)) {
            this.status = DownloadState.downloaded;
            DownloadQueue.getInstance().enqueue(this);
        }

        this.callback.onFinished();
        // Not forced, so it is dropped if it falls inside the one-second window.
        sendProgress(false);
    }


    public DownloadState getStatus() {
        return status;
    }

    public String getDownloadUniqueId() {
        return downloadUniqueId;
    }



    /**
     * Snapshot sent to Flutter by sendProgress; a failing put is ignored, leaving the keys added
     * before it.
     */
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("downloadUniqueId", this.downloadUniqueId);
            data.put("videoId", this.videoId);
            data.put("music", this.music);
            data.put("videoName", this.videoName);
            data.put("fileSize", this.fileSize);
            data.put("headers", this.headers);
            data.put("downloadLink", this.downloadLink);
            data.put("saveFilePath", this.saveFilePath);
            data.put("downloadedAt", this.downloadedAt);
            data.put("savedDir", this.savedDir);
            data.put("downloadType", this.downloadType.getCode());
            data.put("downloadStatus", this.status.getCode());
            data.put("downloadError", this.downloadError);
            data.put("downloadedFilePercent", this.downloadedFilePercent);

        }
        catch (Exception ignore) {}

        return data;
    }

}
