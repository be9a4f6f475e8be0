package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.SubscriptionInterface;

import org.json.JSONObject;

/**
 * Asks for a subscription "by shop": the server records the request for the given e-mail.
 */
public class SubscriptionTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "SubscriptionTask";

    private final SubscriptionInterface requester;
    private final String email;

    public SubscriptionTask(SubscriptionInterface requester, String email) {
        this.requester = requester;
        this.email = email;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread; the reply is read in onPostExecute on the main thread.
        return Http.queryServer(ConnectionConstants.urlSubscription(email));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). Any JSON reply goes to
     * onSubscriptionAccepted(1, reply): the requester shows success when "status" is "OK" and
     * offers the other payment methods otherwise.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // The requester, not this task, reads "status", so every JSON reply is passed on to it;
        // only no reply or a non-JSON reply ends in onError.
        JSONObject json = ConnectionConstants.readReply(result, requester, -1);
        if (json != null) {
            requester.onSubscriptionAccepted(1, json);
        }
    }
}
