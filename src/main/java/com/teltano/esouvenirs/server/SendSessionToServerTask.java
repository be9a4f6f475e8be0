/*
 * Uploads each local session that has no server id, then stores the resultId the server returns
 * for it. When the loop ends, it starts SendSessionSheetToServerTask. That order matters: session
 * sheets are sent with their session's server id, which this task stores first.
 */
package com.teltano.esouvenirs.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.brimevel.platform.server.Http;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe SendSessionToServerTask
 */
public class SendSessionToServerTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "SendSessionToServerTask";

    Context context;

    static ExtractorEsouvenirs extractorEsouvenirs;

    public SendSessionToServerTask(Context context) {
        this.context = context;
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "doInBackground()");

        String path;
        String serverResponse;

        extractorEsouvenirs.open();
        // send sessions without server id to server
        List<Session> listSession = extractorEsouvenirs.getSessionsWithoutServerId();
        Log.d(TAG, "SessionsWithoutServerId : " + listSession.size());

        for (Session sessionToSynchro : listSession) {
            // The person's server id goes into the request, not the local person id.
            int serverIdPerson = extractorEsouvenirs.getPersonServerIdByPersonId(sessionToSynchro.getPersonId());
            Log.d(TAG, "serverIdPerson : " + serverIdPerson);
            try {
                path = EsouvenirsConnectionConstants.urlSendSession(sessionToSynchro, serverIdPerson);
                Log.d(TAG, "path : " + path);

                serverResponse = Http.queryServer(path);
                Log.d(TAG, "serverResponse : " + serverResponse);

                // For a reply such as {"resultId":17}, the session gets server id 17. A malformed
                // reply, or one without an integer resultId, is caught below and leaves that
                // session without one.
                try {
                    JSONObject theJsonObject = new JSONObject(serverResponse);

                    int answer = theJsonObject.getInt("resultId");
                    Log.d(TAG, " answer : " + answer);
                    extractorEsouvenirs.setServerIdToSession(sessionToSynchro.getSessionId(), answer);

                    Log.d(TAG, " setServerIdToSession");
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

        // after sending sessions, send session sheet:
        new SendSessionSheetToServerTask(context).execute();
    }

}
