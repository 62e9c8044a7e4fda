/*
 * Keeps one shared registry of download tasks, returned by getInstance, together with the list of
 * finished downloads recorded in the .quavitro.settings JSON file on external storage.
 * DownloadTask.download hands each completed task to enqueue, which adds it to savedTasks and
 * drains pendingTasks by having each task append itself to the settings file. removeTask edits
 * that file directly and then reloads savedTasks from it. allTasks is a separate in-memory list
 * fed by addTask, counted by the status queries and reset by clearAll, and the listener hears of
 * every addition.
 */
package com.quavitro.download_manager;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadQueue {
    private static String        logTag        = "DownloadTasks";
    private static DownloadQueue instance      = null;

    /**
     * Tasks of the current session in the order addTask received them; the count queries and
     * allFinished scan only this list, never savedTasks.
     */
    private ArrayList<DownloadTask> allTasks = new ArrayList<DownloadTask>();
    /**
     * Set through setListener; while null, additions are not announced.
     */
    private DownloadChangeListener listener = null;
    /**
     * Reference time for DownloadTask's one-second progress throttle: a non-forced update less
     * than 1000 ms after this moment is dropped.
     */
    public Calendar lastUpdate = Calendar.getInstance();
    /**
     * Set to true by DownloadTask.download when a connection starts and after every chunk it
     * reads.
     */
    public boolean active = true;
    public boolean paused = false;
    /**
     * Finished tasks waiting to be written to the settings file; startNext takes them from the
     * front.
     */
    public ArrayList<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
    /**
     * Mirrors the settings file: loaded at construction, appended by enqueue, replaced wholesale
     * after removeTask.
     */
    private ArrayList<DownloadTask> savedTasks = null;
    /**
     * Makes startNext return at once while a save is already under way.
     */
    private boolean busy = false;

    protected DownloadQueue(ArrayList<DownloadTask> savedTasks) {
        this.savedTasks = savedTasks;
    }

    private static synchronized void initInstance() {
        if(instance == null) {
            instance = new DownloadQueue(loadSavedTasks());
        }
    }

    public static DownloadQueue getInstance() {
        if(instance == null) {
            initInstance();
        }

        return instance;
    }

    /**
     * Builds tasks from the audios array and then the videos array, so audio entries come first.
     * Both arrays are fetched before either loop runs, so a file lacking either key gives an empty
     * list. Errors are only logged and never thrown to the caller.
     */
    private static ArrayList<DownloadTask> loadSavedTasks() {
        ArrayList<DownloadTask> savedTasks = new ArrayList<DownloadTask>();

        try {
            StringBuilder text = new StringBuilder();
            File file = new File(Environment.getExternalStorageDirectory() + "/.quavitro.settings");
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }

                br.close();
            }

            JSONObject settings = new JSONObject(text.toString());
            JSONArray audios = settings.getJSONArray("audios");
            JSONArray videos = settings.getJSONArray("videos");

            for (int i = 0; i < audios.length(); i++) {
                savedTasks.add(new DownloadTask(audios.getJSONObject(i)));
            }

            for (int i = 0; i < videos.length(); i++) {
                savedTasks.add(new DownloadTask(videos.getJSONObject(i)));
            }
        }
        catch (Exception e) {
            Log.e(logTag, "ERROR : " + e.getMessage());
        }

        return savedTasks;
    }

    /**
     * Takes the oldest pending task, has it append its entry to the settings file, then drops it
     * from pendingTasks. Returns at once when nothing is pending or busy is set.
     */
    private void startNext() {
        if(pendingTasks.size() == 0 || busy)
            return;

        busy = true;

        // start
        DownloadTask task = pendingTasks.get(0);
        task.saveToSettings();
        pendingTasks.remove(0);

        startNext();
        busy = false;
    }

    /**
     * start() sets downloading before its worker thread runs, so a task counts here as soon as it
     * is started.
     */
    public int countDownloading() {
        int count = 0;

        for (DownloadTask d : allTasks) {
            if(d.getStatus() == DownloadState.downloading) {
                count++;
            }
        }

        return count;
    }

    /**
     * Called by DownloadTask.download once a task reaches downloaded. Synchronized, so two tasks
     * finishing together write the settings file one after the other.
     */
    public synchronized void enqueue(DownloadTask task) {
        pendingTasks.add(task);
        savedTasks.add(task);
        startNext();
    }

    public void setListener(DownloadChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Drops every entry with a matching videoId from the array for the given type, deleting each
     * one's file at saveFilePath, then rewrites the settings file and reloads savedTasks. An
     * unreadable or unparsable file returns with nothing changed. An unknown type returns before
     * writing and also skips the reload.
     */
    public void removeTask(String videoId, DownloadType type) {
        StringBuilder text = new StringBuilder();
        JSONObject settings = null;

        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/.quavitro.settings");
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
            Log.e(logTag, E.getMessage());
        }

        if(settings == null) return;

        try {
            JSONArray update = new JSONArray();
            JSONArray downloaded = null;

            if(type == DownloadType.audio) {
                downloaded = settings.getJSONArray("audios");
            }
            else if(type == DownloadType.video) {
                downloaded = settings.getJSONArray("videos");
            }
            else {
                return;
            }


            for (int i = 0; i < downloaded.length(); i++) {
                // Entries with another videoId are copied to the new array; matching ones are left
                // out, so duplicates of the same id all go.
                if(!downloaded.getJSONObject(i).getString("videoId").equals(videoId)) {
                    update.put(downloaded.getJSONObject(i));
                }
                else {
                    // An exception while deleting one entry's file is logged and the loop goes on.
                    try {
                        Log.e(logTag, downloaded.getJSONObject(i).getString("saveFilePath"));
                        File file = new File(downloaded.getJSONObject(i).getString("saveFilePath"));
                        if(file.exists())
                            file.delete();
                    }
                    catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                    }
                }
            }

            if(type == DownloadType.audio) {
                settings.put("audios", update);
            }
            else {
                settings.put("videos", update);
            }

            try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory() + "/.quavitro.settings"))) {
                writer.write(settings.toString());
            }
        }
        catch (Exception E) {
            Log.e(logTag, E.getMessage());
        }

        // Reloading keeps savedTasks in step with the file; its tasks are new objects, not the
        // ones enqueue added.
        savedTasks = loadSavedTasks();
    }

    /**
     * The listener is called synchronously on the caller's thread.
     */
    public void addTask(DownloadTask downloadTask) {
        allTasks.add(downloadTask);

        if(listener != null) {
            listener.onChanged();
        }
    }

    /**
     * True when every task is downloaded, cancelled or in error, and also when the list is empty.
     * A single waiting or downloading task makes it false.
     */
    public boolean allFinished() {
        boolean result = true;

        for (DownloadTask d : allTasks) {
            if (d.getStatus() != DownloadState.downloaded && d.getStatus() != DownloadState.cancel && d.getStatus() != DownloadState.error) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Only allTasks is replaced; saved and pending tasks stay, and lists obtained earlier from
     * getAllTasks still hold the old tasks.
     */
    public void clearAll() {
        allTasks = new ArrayList<>();
    }

    public int countDownloaded() {
        int count = 0;

        for (DownloadTask d : allTasks) {
            if (d.getStatus() == DownloadState.downloaded) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the live list rather than a copy, so caller changes affect the queue.
     */
    public ArrayList<DownloadTask> getSavedTasks() {
        return  savedTasks;
    }

    /**
     * Live list as well, until clearAll swaps in a new one.
     */
    public ArrayList<DownloadTask> getAllTasks() {
        return  allTasks;
    }
}
