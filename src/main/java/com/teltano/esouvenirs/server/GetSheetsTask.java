package com.teltano.esouvenirs.server;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.brimevel.platform.server.Http;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class GetSheetsTask
 */
public class GetSheetsTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "GetSheetsTask";

    Context context;
    File file;

    /**
     * Static field: every new task replaces the extractor used by all instances, so two tasks
     * running at once share the last one built.
     */
    static ExtractorEsouvenirs extractorEsouvenirs;

    public GetSheetsTask(Context context) {
        this.context = context;
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
    }

    /**
     * Returns the raw response; parsing happens on the UI thread in onPostExecute.
     */
    @Override
    protected String doInBackground(Void... params) {
        Log.d(TAG, "doInBackground()");

        String jsonStr = Http.queryServer(EsouvenirsConnectionConstants.urlSynchroSheets());
        Log.i(TAG, "jsonStr = " + jsonStr);

        return jsonStr;
    }


    /**
     * Standard sheets are processed before personal ones, both inside one open/close of the
     * database. The end-of-synchro call is started only after both lists are applied.
     */
    @Override
    protected void onPostExecute(String jsonStr) {
        Log.d(TAG, "onPostExecute()");

        // No response (server unreachable): nothing is applied and the end of synchro is not sent.
        if (jsonStr == null) {
            return;
        }

        // Synchro Sheets standard and perso
        extractorEsouvenirs.open();
        manageSheet("sheetsStandard", jsonStr);
        manageSheet("sheetsPerso", jsonStr);
        extractorEsouvenirs.close();

        // end synchro msg to server
        new EndSynchroSheetsTask(context).execute();
    }


    /**
     * Applies one named array of the response. Action "U" with an existing local row updates it,
     * "D" deletes, and anything else inserts, so "U" for an unknown sheet becomes an insert.
     */
    public void manageSheet(String typeSheets, String jsonStr) {

        Sheet sheet;
        String resourceName;
        String resourceNameTh;

        try {
            // A malformed response, or a missing array, is caught here and skips the whole list
            // without changing anything.
            JSONObject jsonObj = new JSONObject(jsonStr);

            // Getting json object arrays nodes
            JSONArray jsonSheets = jsonObj.getJSONArray(typeSheets);      // array sheets

            // looping through all sheets
            for (int i = 0; i < jsonSheets.length(); i++) {
                JSONObject jsonSheet = jsonSheets.getJSONObject(i);

                sheet = new Sheet(jsonSheet);

                resourceName = extractorEsouvenirs.pathNameSheet(sheet.getServerId());
                resourceNameTh = extractorEsouvenirs.pathNameThSheet(sheet.getServerId());

                // SHEET ALREADY EXISTS => update :
                if (sheet.getAction().equals("U") && resourceName != null) {
                    Log.d("update sheet", "update sheet");
                    // si le nom du sheet a été modifié :
                    if (!resourceName.equals(sheet.getResourceName())) {
                        // delete sheet & sheetTh
                        file = new File(Constants.SAVE_PATH + resourceName);
                        deleteInSaveFolder(file);
                        file = new File(Constants.SAVE_PATH + resourceNameTh);
                        deleteInSaveFolder(file);
                        Log.d("delete file", "delete file");
                    }
                    extractorEsouvenirs.updateSheet(sheet);
                }
                // SHEET to delete
                else if (sheet.getAction().equals("D")) {
                    Log.d("delete sheet", "delete sheet");
                    int sameResourceCount;
                    // The returned count decides whether the resource file is still shared by
                    // other rows.
                    sameResourceCount = extractorEsouvenirs.deleteSheet(sheet, true);
                    // If no remaining sheet uses the ressource >> it can be deleted :
                    if (sameResourceCount == 0) {
                        // delete sheet & sheetTh
                        file = new File(Constants.SAVE_PATH + sheet.getResourceName());
                        deleteInSaveFolder(file);
                        file = new File(Constants.SAVE_PATH + sheet.getResourceNameTh());
                        deleteInSaveFolder(file);
                    }
                }
                // overwise, add sheet to table
                else {
                    Log.d("add sheet", "add sheet");
                    extractorEsouvenirs.insertSheet(sheet);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only paths that resolve inside SAVE_PATH. The separator is added before comparing so
     * that a sibling folder such as "save2" does not match a base of "save".
     */
    private static void deleteInSaveFolder(File target) {
        try {
            String basePath = new File(Constants.SAVE_PATH).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Canonical paths resolve ".." and links, so a name like "../x" that leaves the folder
            // is logged and kept.
            if (targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                target.delete();
            } else {
                Log.w(TAG, "resource outside save folder not deleted : " + target.getPath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
