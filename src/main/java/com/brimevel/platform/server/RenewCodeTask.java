package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.SubscriptionInterface;

import org.json.JSONObject;

/**
 * Renews the subscription with the code of the stored account.
 */
public class RenewCodeTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RenewCodeTask";

    private final SubscriptionInterface requester;
    private final String code;

    public RenewCodeTask(SubscriptionInterface requester, String code) {
        this.requester = requester;
        this.code = code;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread; onPostExecute, and so every requester callback, runs on the
        // main thread.
        return Http.queryServer(ConnectionConstants.urlRenewCode(code));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code (99 when
     * unknown, 16 for subscriptionTerminal). Otherwise onSubscriptionAccepted(3, reply).
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        JSONObject json = ConnectionConstants.readReply(result, requester, 99);
        // Null means the requester already got its onError, so it must not also be told of
        // success.
        if (json == null) {
            return;
        }
        requester.onSubscriptionAccepted(3, json);
    }
}
