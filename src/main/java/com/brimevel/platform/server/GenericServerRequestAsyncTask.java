package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.example.dynseolibrary.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one GET request and hands the JSON reply to its requester, tagged with the request name.
 */
public class GenericServerRequestAsyncTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "GenericServerRequest";

    private final GenericServerRequestAsyncTaskInterface requester;
    private final String requestTag;
    private final String url;

    public GenericServerRequestAsyncTask(GenericServerRequestAsyncTaskInterface requester, String requestTag, String url) {
        this.requester = requester;
        this.requestTag = requestTag;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, requestTag + " : " + url);
        return Http.queryServer(url);
    }

    /**
     * No reply: onError(error_server_down); a reply that is not JSON: onError(error_undefined);
     * a non-empty "error": onError(that string); otherwise onAsyncTaskSuccess.
     */
    @Override
    protected void onPostExecute(String result) {
        // Unlike readReply, failures arrive as string resource ids or raw error strings, not
        // integer codes.
        if (result == null) {
            requester.onError(R.string.error_server_down);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            Log.e(TAG, requestTag + " : reply is not JSON : " + result);
            requester.onError(R.string.error_undefined);
            return;
        }
        String error = json.optString("error");
        if (!error.isEmpty()) {
            // The raw string is passed, for example "invalidCode"; the requester maps it.
            requester.onError(error);
        } else {
            // requestTag lets one requester tell its requests apart.
            requester.onAsyncTaskSuccess(requestTag, json);
        }
    }
}
