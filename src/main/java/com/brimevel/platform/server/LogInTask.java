package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.SignUpOrConnectInterface;

import org.json.JSONObject;

/**
 * Logs in with a login and a password. The reply carries the account (stored by
 * ConnectionConstants.setSubscriptionDates, which the requester calls on success).
 */
public class LogInTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LogInTask";

    private final SignUpOrConnectInterface requester;
    private final String login;
    private final String password;

    public LogInTask(SignUpOrConnectInterface requester, String login, String password) {
        this.requester = requester;
        this.login = login;
        this.password = password;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a worker thread; AsyncTask then hands the reply to onPostExecute on the main
        // thread, so the requester's callbacks always come on the main thread.
        return Http.queryServer(ConnectionConstants.urlLogIn(login, password));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code (99 when
     * unknown). Otherwise onLoginSuccess(reply).
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        JSONObject json = ConnectionConstants.readReply(result, requester, 99);
        // A null result means the failure has already been reported to the requester, so nothing
        // more is called.
        if (json == null) {
            return;
        }
        requester.onLoginSuccess(json);
    }
}
