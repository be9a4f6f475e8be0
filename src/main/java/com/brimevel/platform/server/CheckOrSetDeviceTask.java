package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.CheckOrSetDeviceInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether this device is known (and registers it with the stored account), then
 * reports the outcome to the requester.
 */
public class CheckOrSetDeviceTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "CheckOrSetDeviceTask";

    private static final String ERROR_DEVICE_NOT_EXISTS = "deviceNotExists";
    private static final String ERROR_IDENTIFICATION = "identification_error";
    private static final String ERROR_SUBSCRIPTION = "subscription_error";

    private final CheckOrSetDeviceInterface requester;
    private final String url;

    public CheckOrSetDeviceTask(CheckOrSetDeviceInterface requester, String url) {
        this.requester = requester;
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "url : " + url);
        // null comes back for no reply or any status but 200; onPostExecute reports it as 18.
        return Http.queryServer(url);
    }

    /**
     * No reply: onFailure(null, 18). Not JSON: onFailure(null, 99). "error" deviceNotExists or
     * identification_error: onDeviceVerificationFailure. "error" subscription_error:
     * onDeviceVerificationWarning. Any other error: onFailure(reply, 99). No error:
     * onDeviceVerificationSuccess(reply, true).
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        if (result == null) {
            requester.onFailure(null, 18);
            return;
        }
        // readReply is not used: this requester has onFailure and three verification callbacks,
        // not ErrorCodeInterface.
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            // A reply that is not JSON passes no object, unlike an unknown error string.
            requester.onFailure(null, 99);
            return;
        }
        // optString gives "" for a missing key, so a reply with no "error" counts as success.
        String error = json.optString("error");
        if (error.isEmpty()) {
            requester.onDeviceVerificationSuccess(json, true);
        } else if (error.equals(ERROR_DEVICE_NOT_EXISTS) || error.equals(ERROR_IDENTIFICATION)) {
            requester.onDeviceVerificationFailure(json);
        } else if (error.equals(ERROR_SUBSCRIPTION)) {
            requester.onDeviceVerificationWarning(json);
        } else {
            // The reply is passed along, so the requester can still read an unknown error.
            requester.onFailure(json, 99);
        }
    }
}
