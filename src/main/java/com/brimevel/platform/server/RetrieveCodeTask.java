package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.ConsumeCodeInterface;


/**
 * Asks the server to send the user's forgotten code again. The requester has already told the
 * user the request is recorded, so only failures are reported.
 */
public class RetrieveCodeTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "RetrieveCodeTask";

    private final ConsumeCodeInterface requester;
    private final String lastName;
    private final String firstName;

    public RetrieveCodeTask(ConsumeCodeInterface requester, String lastName, String firstName) {
        this.requester = requester;
        this.lastName = lastName;
        this.firstName = firstName;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread; the requester hears of failures on the main thread, in
        // onPostExecute.
        return Http.queryServer(ConnectionConstants.urlRetrieveCode(lastName, firstName));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code (99 when
     * unknown). Otherwise nothing.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // The returned JSON is dropped: success needs no callback, since the user was already told
        // the request is recorded.
        ConnectionConstants.readReply(result, requester, 99);
    }
}
