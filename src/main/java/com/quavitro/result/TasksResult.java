/*
 * Response that lists a given set of download tasks as a "tasks" array of their JSON forms. The
 * array is empty when setTasks is never called.
 */
package com.quavitro.result;

import com.quavitro.download_manager.DownloadTask;
import com.quavitro.response.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TasksResult extends BaseResponse {
    ArrayList<DownloadTask> tasks = new ArrayList<>();

    public void setTasks(ArrayList<DownloadTask> tasks) {
        // The list is stored as given, so changes made to it before toTasksJson show in the
        // output. It must not be null, because toTasksJson loops over it.
        this.tasks = tasks;
    }

    public JSONObject toTasksJson() {
        JSONObject object = toJson();

        try {
            JSONArray arr = new JSONArray();

            for (DownloadTask task : tasks)
                arr.put(task.toJson());

            object.put("tasks", arr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
