/*
 * Uploads each locally stored session sheet that has no server id yet, then records the id the
 * server returns so the local row is linked to it. The loop runs in doInBackground with the static
 * extractor opened before it and closed after it. onPostExecute, on the UI thread, dismisses
 * WelcomeActivity's dialog if it is showing and shows a success toast. SendSessionToServerTask
 * starts this task after its own uploads, so session server ids are stored before they are read
 * here.
 */
package com.teltano.esouvenirs.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.activities.WelcomeActivity;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.SessionSheet;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe SendSessionSheetToServerTask
 */
public class SendSessionSheetToServerTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "SendSessionSheetToServerTask";

    Context context;

    static ExtractorEsouvenirs extractorEsouvenirs;

    public SendSessionSheetToServerTask(Context context) {
        this.context = context;
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "doInBackground()");

        String path;
        String serverResponse;

        extractorEsouvenirs.open();

        // send session sheets without server id to server
        List<SessionSheet> listSessionSheet = extractorEsouvenirs.getSessionsSheetWithoutServerId();
        Log.d(TAG, "SessionsSheetWithoutServerId : " + listSessionSheet.size());

        for (SessionSheet sessionSheetToSynchro : listSessionSheet) {
            // Both local ids are turned into server ids. The session's server id is the one
            // SendSessionToServerTask stored before starting this task.
            int serverIdSession = extractorEsouvenirs.getSessionServerIdBySessionId(sessionSheetToSynchro.getSessionId());
            Log.d(TAG, "serverIdSession for synchro sessionSheet : " + serverIdSession);
            int serverIdSheet = extractorEsouvenirs.getSheetServerIdBySheetId(sessionSheetToSynchro.getSheetId());
            Log.d(TAG, "serverIdSheet for synchro sessionSheet : " + serverIdSheet);

            try {
                path = EsouvenirsConnectionConstants.urlSendSessionSheet(sessionSheetToSynchro, serverIdSession, serverIdSheet);
                Log.d(TAG, "path : " + path);

                serverResponse = Http.queryServer(path);
                Log.d(TAG, "serverResponse : " + serverResponse);

                // A reply such as {"resultId":17} gives this session sheet server id 17. A reply
                // that is not a JSON object with an integer resultId is caught here; that row gets
                // no server id and the loop moves on.
                try {
                    JSONObject theJsonObject = new JSONObject(serverResponse);

                    int answer = theJsonObject.getInt("resultId");
                    Log.d(TAG, " answer : " + answer);
                    extractorEsouvenirs.setServerIdToSessionSheet(sessionSheetToSynchro.getSessionSheetId(), answer);

                    Log.d(TAG, " setServerIdToSessionSheet");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        extractorEsouvenirs.close();

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute()");

        if (WelcomeActivity.dialog.isShowing()) {
            WelcomeActivity.dialog.dismiss();
        }

        // display successful msg
        Tools.showToast(context, context.getResources().getString(R.string.update_data_was_performed));

    }

}
