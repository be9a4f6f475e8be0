package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.SaveSerialInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's raw serial number properties to the server, which answers with the serial
 * number to use. It is started while AppManager is being built, so the URL is made from the
 * values passed here, when the task runs.
 */
public class SaveSerialNumbersTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SaveSerialNumbersTask";

    private final SaveSerialInterface ssi;
    private final String serialno;
    private final String bootSerialNo;
    private final String serialNumberRequest;

    /**
     * @param serialno the serial number the device reported (may be "undefined")
     * @param bootSerialNo the other serial property read
     * @param serialNumberRequest every property read, as "name:value" pairs joined by "+"
     */
    public SaveSerialNumbersTask(SaveSerialInterface ssi, String serialno, String bootSerialNo, String serialNumberRequest) {
        this.ssi = ssi;
        this.serialno = serialno;
        this.bootSerialNo = bootSerialNo;
        this.serialNumberRequest = serialNumberRequest;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "serialno : " + serialno + ", bootSerialNo : " + bootSerialNo);
        // Runs on a worker thread; only serialno and serialNumberRequest go into the URL, both
        // taken as they were when the task was built.
        return Http.queryServer(ConnectionConstants.urlSaveSerialNumbers(serialno, serialNumberRequest));
    }

    /**
     * A JSON reply without "error" gives onSuccess with its "serialNumber" (the serial number
     * sent when the reply has none); anything else gives onError.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // Checked before parsing so that a missing reply also ends in onError.
        if (result == null) {
            ssi.onError();
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            // optString gives "" when the key is absent, so only a non-empty "error" value counts
            // as failure.
            if (!json.optString("error").isEmpty()) {
                ssi.onError();
                return;
            }
            String serialNumber = json.optString("serialNumber");
            // Falls back to the serial number sent: a reply of {} gives onSuccess(serialno).
            ssi.onSuccess(serialNumber.isEmpty() ? serialno : serialNumber);
        } catch (JSONException e) {
            ssi.onError();
        }
    }
}
