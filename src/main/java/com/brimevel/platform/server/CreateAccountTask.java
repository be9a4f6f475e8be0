package com.brimevel.platform.server;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.account.Account;
import com.brimevel.platform.SignUpOrConnectInterface;

import org.json.JSONObject;

/**
 * Creates the account on the server; on success the account is stored, with the user id the
 * server gave it.
 */
public class CreateAccountTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "CreateAccountTask";

    private final SignUpOrConnectInterface requester;
    private final Account account;
    private final SharedPreferences sp;

    public CreateAccountTask(SignUpOrConnectInterface requester, Account account, SharedPreferences sp) {
        this.requester = requester;
        this.account = account;
        this.sp = sp;
    }

    @Override
    protected String doInBackground(Void... params) {
        return Http.queryServer(ConnectionConstants.urlCreateAccount(account));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code, 17 when the
     * string is unknown. Otherwise the account takes "userId", is saved, and
     * onCreateAccountSuccess(0, reply) follows.
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // 17 is the code for an unknown error string, so an unexpected server error reads as a
        // failed account creation.
        JSONObject json = ConnectionConstants.readReply(result, requester, 17);
        if (json == null) {
            return;
        }
        // optInt gives 0 when the reply has no userId, and that 0 is then stored.
        account.setUserId(json.optInt("userId"));
        // Saved before the requester is told, so onCreateAccountSuccess finds the account already
        // stored.
        account.saveInSP(sp);
        requester.onCreateAccountSuccess(0, json);
    }
}
