/*
 * Response that lists the queue's saved tasks. toSavedFilesJson reads DownloadQueue.getSavedTasks
 * at call time and adds each task's JSON to a "savedFiles" array on top of the base fields.
 */
package com.quavitro.result;

import com.quavitro.download_manager.DownloadQueue;
import com.quavitro.download_manager.DownloadTask;
import com.quavitro.response.BaseResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedFilesResult extends BaseResponse {

    public JSONObject toSavedFilesJson() {
        JSONObject object = toJson();

        try {
            JSONArray arr = new JSONArray();

            for (DownloadTask task : DownloadQueue.getInstance().getSavedTasks())
                arr.put(task.toJson());

            object.put("savedFiles", arr);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return object;
    }
}
