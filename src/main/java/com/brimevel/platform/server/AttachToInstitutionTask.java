package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.SignUpOrConnectInterface;

import org.json.JSONObject;

/**
 * Attaches the user to an institution: the user's login and password, and the institution's
 * code pair.
 */
public class AttachToInstitutionTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "AttachToInstitutionTask";

    private final SignUpOrConnectInterface requester;
    private final String login;
    private final String password;
    private final String codeLogin;
    private final String codeValue;

    public AttachToInstitutionTask(SignUpOrConnectInterface requester, String login, String password,
                                   String codeLogin, String codeValue) {
        this.requester = requester;
        this.login = login;
        this.password = password;
        this.codeLogin = codeLogin;
        this.codeValue = codeValue;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs off the UI thread; null comes back for no reply or any status but 200.
        return Http.queryServer(ConnectionConstants.urlAttachToInstitution(login, password, codeLogin, codeValue));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code (99 when
     * unknown). Otherwise onAttachInstitutionSuccess(0, reply).
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // 99 is the code for error strings errorCode does not know; a known one, such as 22 for
        // wrongPassword, passes through.
        JSONObject json = ConnectionConstants.readReply(result, requester, 99);
        if (json == null) {
            return;
        }
        // Status 0 tells the requester the server accepted; the requester closes the form for
        // other values.
        requester.onAttachInstitutionSuccess(0, json);
    }
}
