/*
 * Sends the end-of-sheet-synchronisation request off the UI thread and, once it completes, shows a
 * toast saying the update was performed. GetSheetsTask starts it after applying both sheet lists.
 */
package com.teltano.esouvenirs.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltano.esouvenirs.R;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

/**
 * Class EndSynchroSheetsTask
 *
 */
public class EndSynchroSheetsTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "EndSynchroSheetsTask";

    // context is used to display a successful message :
    Context context;

    public EndSynchroSheetsTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "doInBackground()");
        return Http.queryServer(EsouvenirsConnectionConstants.urlEndSynchroSheets());
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d(TAG, "onPostExecute()");
        // The server reply is ignored here, so the toast appears whatever result holds, including
        // null.
        Tools.showToast(context, context.getResources().getString(R.string.the_update_was_performed));
    }
}
