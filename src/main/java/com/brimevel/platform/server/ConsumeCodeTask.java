package com.brimevel.platform.server;

import android.os.AsyncTask;
import android.util.Log;

import com.brimevel.platform.ConsumeCodeInterface;

import org.json.JSONObject;

/**
 * Redeems a subscription or partnership code for the signed-in user.
 */
public class ConsumeCodeTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "ConsumeCodeTask";

    private final ConsumeCodeInterface requester;
    private final String code;
    private final String engagementCode;
    private final int userId;

    /**
     * @param engagementCode the second value of the form (an e-mail or an engagement code)
     */
    public ConsumeCodeTask(ConsumeCodeInterface requester, String code, String engagementCode, int userId) {
        this.requester = requester;
        this.code = code;
        this.engagementCode = engagementCode;
        this.userId = userId;
    }

    public ConsumeCodeTask(ConsumeCodeInterface requester, String code, int userId) {
        // No second value: urlConsumeCode then leaves engagementCode out of the URL.
        this(requester, code, null, userId);
    }

    @Override
    protected String doInBackground(Void... params) {
        // The URL is built off the UI thread, with the serial number AppManager holds when the
        // task runs.
        return Http.queryServer(ConnectionConstants.urlConsumeCode(code, engagementCode, userId));
    }

    /**
     * No reply: onError(18). Not JSON: onError(99). A non-empty "error": its code (13
     * invalidCode, 14 alreadyUsedCode, 15 alreadyUsedCodeByMe, 99 when unknown). Otherwise
     * onConsumeCodeSuccess(reply).
     */
    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "result : " + result);
        // Known error strings keep their codes, such as 13 for invalidCode; any other gives 99.
        JSONObject json = ConnectionConstants.readReply(result, requester, 99);
        if (json == null) {
            return;
        }
        requester.onConsumeCodeSuccess(json);
    }
}
