/*
 * Downloads a resources archive, extracts it into the app's resource folder, then applies the
 * sheet changes and the file deletions listed in JSON files inside it. doSynchro stores
 * initialStep and savePath, builds the request URL and hands this object to DownloadFile as its
 * listener. The remaining work runs in the callbacks: onDownloadProgress forwards percentages to
 * requesterUI, onDownloadSuccess reports the steps, extracts the archive and processes
 * sheets.json, sheetsToDelete.json and mediasToDelete.json, and onDownloadFailure only logs. Files
 * on disk are deleted only when isInsideSavePath confirms that they resolve below
 * Constants.SAVE_PATH.
 */
package com.teltano.esouvenirs.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.server.DownloadFile;
import com.teltano.stimart.common.server.DownloadFileInterface;
import com.teltano.stimart.common.server.Synchronization;
import com.teltano.stimart.utils.Tools;
import com.brimevel.platform.SynchroFinishInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.tools.zip.UnZipper;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to get the common resources (zip file) and update the sheets from them.
 */

public class SynchronizationResources extends Synchronization implements
        DownloadFileInterface, com.teltano.stimart.common.models.SynchronizationResources {

    /***********************
     * STATIC FIELDS
     ***********************/
    public static final int STEP_SYNCHRO_DOWNLOAD_DONE = 1;// étape du téléchargement
    /**
     * Compared against initialStep in onDownloadSuccess: a resumed run starting at this step or
     * later skips extraction.
     */
    public static final int STEP_SYNCHRO_UNZIP_DONE = 2;// étape de la décompression
    public static final String FILE_NAME = "resources.zip";
    public static final String KEY_CURRENT_VERSION_NAME = "current_version_name";

    // Constants
    private static final int TIME_OUT_CONNECTION = 5000;
    private static final int TIME_OUT_SOCKET = 120000;
    protected static final int DOWNLOAD_FINISH = 1;
    protected static final int DOWNLOAD_FAIL = 2;
    protected static final int DOWNLOAD_FAIL_SERVER_ERROR = 3;

    public static final String KEY_UPDATE_PURPOS_NO_RESOURCES = "no_resources_found";

    /***********************
     * ATTRIBUTES
     ***********************/
    String savePath;
    /**
     * Defaults to 0, which lets extraction run; doSynchro overwrites it with the step passed in.
     */
    private int initialStep = 0;

    /**
     * Holds whichever old picture or thumbnail manageSheet is deleting at the moment.
     */
    File file;
    /**
     * Opened and closed around each batch of database work rather than kept open between calls.
     */
    ExtractorEsouvenirs extractorEsouvenirs;
    /**
     * Receives the step notifications and download progress.
     */
    SynchroFinishInterface requesterUI;

    /***********************
     * CONSTRUCTOR
     ***********************/
    public SynchronizationResources(Context context, SharedPreferences sharedPreferences, String synchroType,
                                    String codeForEndOfSynchro, SynchroFinishInterface requesterUI) {
        // codeForEndOfSynchro is passed straight to the superclass and is not read in this class.
        super(context, sharedPreferences, synchroType, codeForEndOfSynchro);
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
        this.requesterUI = requesterUI;
    }


    /***********************
     * FUNCTIONS
     ***********************/

    @Override
    public boolean authorizeSynchro() {
        // No condition is checked here, so this synchronization is always allowed.
        return true;
    }

    @Override
    public void doSynchro(int initialStep) throws Exception {
        this.initialStep = initialStep;
        // Getting app resources save path
        savePath = AppResourcesManager.getAppResourcesManager().getPathResources();
        Log.d("pathFolder", savePath);


        /***********************
         * SERVICE TO GET RESOURCES
         ***********************/
        //debug : displays the url in the logcat
        // the resources will be downloaded in the resources.zip file. Zipper will unzip it later.
        boolean useCode = com.brimevel.tools.Tools.isResourceTrue(context, R.string.synchro_res_use_code);

        // Stays null unless the synchro_res_use_code resource is true; it is read from the "code"
        // preference, which may itself be absent.
        String code = null;
        if (useCode) {
            code = sharedPrefs.getString("code", null);
        }

        String url;

        java.util.List<File> pictures = Tools.getFilesInFolder(AppResourcesManager.getAppResourcesManager().getPathImages());
        // The two URLs differ only in the third flag, which is true when getFilesInFolder returns
        // null for the images folder.
        if(pictures != null) {
            url = ConnectionConstants.urlGetResourcesForApp(useCode, code, false, false,
                    false, false, false, sharedPrefs);
        } else {
            url = ConnectionConstants.urlGetResourcesForApp(useCode, code, true, false, false, false, false, sharedPrefs);
        }
        Log.d("url", url);

        /********************
         * DOWNLOADS RESOURCES
         ********************/
        //a variable of type DownloadFile is created. The parameters are : the download listener and the destination path
        DownloadFile downloadFile = new DownloadFile(this, savePath);
        // The method ends here; the results arrive through the DownloadFileInterface callbacks
        // implemented below.
        downloadFile.downloadFileByUrl(url, FILE_NAME);
    }

    /**
     * Function that executes the methods onStepFinish respectively for new step download done and step unzip done.
     * Then it updates the sheets and deletes the sheets and medias listed in the downloaded files.
     */
    @Override
    public void onDownloadSuccess() throws Exception {
        Log.d(TAG, "onDownloadSuccess()");
        // The download step is reported even when extraction is then skipped.
        requesterUI.onStepFinish(STEP_SYNCHRO_DOWNLOAD_DONE);
        // Example: initialStep 2 means the archive is taken as already extracted, so unZip is
        // skipped but step 2 is still reported below.
        if (initialStep < STEP_SYNCHRO_UNZIP_DONE)
            UnZipper.unZip(savePath, savePath, FILE_NAME);

        requesterUI.onStepFinish(STEP_SYNCHRO_UNZIP_DONE);

        String sheetsFile = savePath + "/sheets.json";
        String fileContent = Tools.loadFileContent(sheetsFile);
        Log.d("SAVEPATH", savePath);
        // Standard sheets are processed before personal ones under a single open extractor, and
        // the file is deleted afterwards so the same changes are not applied twice.
        if (fileContent != null) {
            Log.d("In manage sheets", fileContent);
            extractorEsouvenirs.open();
            manageSheet("sheetsStandard", fileContent);
            manageSheet("sheetsPerso", fileContent);
            extractorEsouvenirs.close();
            Tools.deleteFile(sheetsFile);
        }

        String sheetsToDelete = savePath + "/sheetsToDelete.json";
        // The list file is deleted even when its content loads as null.
        if (Tools.fileExists(sheetsToDelete)) {
            String sheetsToDeleteContent = Tools.loadFileContent(sheetsToDelete);
            if (sheetsToDeleteContent != null) {
                deleteSheetsFromString(sheetsToDeleteContent);
            }
            Tools.deleteFile(sheetsToDelete);
        }

        String mediasToDelete = savePath + "/mediasToDelete.json";
        if (Tools.fileExists(mediasToDelete)) {
            String mediasToDeleteContent = Tools.loadFileContent(mediasToDelete);
            if (mediasToDeleteContent != null) {
                deleteMediaFilesFromString(mediasToDeleteContent);
            }
            Tools.deleteFile(mediasToDelete);
        }
    }

    /**
     * Expects an object with a "sheets" array whose entries each carry a "sheetList" string; the
     * finally block closes the extractor even when parsing or deleting throws.
     */
    private void deleteSheetsFromString(String answerContent) throws Exception {

        extractorEsouvenirs.open();
        try {
            JSONObject jsonObj = new JSONObject(answerContent);

            // Getting JSON Array node
            JSONArray content = jsonObj.optJSONArray("sheets");

            // looping through all sheet lists
            for (int i = 0; i < content.length(); i++) {
                JSONObject entry = content.getJSONObject(i);
                String sheetList = entry.getString("sheetList");
                Log.d(TAG, sheetList);

                // Each sheetList value is passed through unchanged to deleteSheetByListId.
                extractorEsouvenirs.deleteSheetByListId(sheetList);
            }
        } finally {
            extractorEsouvenirs.close();
        }
    }

    private void deleteMediaFilesFromString(String answerContent) throws Exception {

        // Parsed before the extractor is opened, so malformed JSON throws without opening it.
        JSONObject jsonObj = new JSONObject(answerContent);

        // Getting JSON Array node
        JSONArray content = jsonObj.optJSONArray("files");

        extractorEsouvenirs.open();
        try {
            // looping through all medias
            for (int i = 0; i < content.length(); i++) {
                JSONObject media = content.getJSONObject(i);
                String type = media.getString("type");

                // Image and audio entries lose both their file and their thumbnail, video entries
                // only their thumbnail, and any other type is ignored.
                if (type.equals("image")) {
                    deleteSavedFile(media.getString("file"));
                    deleteSavedFile(media.getString("thumbnail"));

                } else if (type.equals("audio")) {
                    deleteSavedFile(media.getString("file"));
                    deleteSavedFile(media.getString("thumbnail"));

                } else if (type.equals("video")) {
                    deleteSavedFile(media.getString("thumbnail"));
                }

            }
        } finally {
            extractorEsouvenirs.close();
        }

    }

    /**
     * Resolves both paths canonically and accepts only a target strictly below the base: a name
     * containing ".." that resolves outside, or one that resolves to the base itself, gives false,
     * as does an IOException.
     */
    private static boolean isInsideSavePath(String name) {
        try {
            File base = new File(Constants.SAVE_PATH).getCanonicalFile();
            File target = new File(Constants.SAVE_PATH + name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Names that resolve outside Constants.SAVE_PATH are skipped silently.
     */
    private static void deleteSavedFile(String name) {
        if (isInsideSavePath(name)) {
            Tools.deleteFile(Constants.SAVE_PATH + name);
        }
    }

    /**
     * Logs the download failure.
     *
     * @param exception
     */
    @Override
    public void onDownloadFailure(Exception exception) {
        // Nothing else happens on failure; requesterUI is not called.
        Log.e(TAG, "onDownloadFailure - " + exception.getMessage());
        exception.printStackTrace();
    }


    /**
     * Function that executes the method requesterUI.setSynchroProgress.
     *
     * @param consumed
     * @param total
     */
    @Override
    public void onDownloadProgress(long consumed, int total) {
        // Integer percentage from long division, so 512 of 2048 gives 25; a total of 0 makes the
        // division throw ArithmeticException.
        requesterUI.setSynchroProgress(Math.round((consumed * 100L) / total));
    }

    @Override
    public void doAddResult() {

    }

    /**
     * Applies one array of sheets.json to the database: action "U" for a sheet already stored
     * updates it, "D" is skipped, and every other case inserts it, including "U" for a sheet with
     * no local path. A JSONException stops the remaining entries of this array only.
     */
    public void manageSheet(String sheetsKey, String result) {

        Log.d("manageSheet", "sheets : " + sheetsKey + " result : " + result);

        try {
            JSONArray sheets = new JSONObject(result).getJSONArray(sheetsKey);

            //On parcourt les résultats
            for (int i = 0; i < sheets.length(); i++) {

                JSONObject jsonSheet = sheets.getJSONObject(i);
                Sheet sheet = new Sheet(jsonSheet);

                // A null path means no local sheet has this server id, which sends a "U" entry to
                // the insert branch.
                String sheetPath = extractorEsouvenirs.pathNameSheet(sheet.getServerId());
                String thPath = extractorEsouvenirs.pathNameThSheet(sheet.getServerId());
                if (sheet.getAction().equals("U") && sheetPath != null) {
                    Log.d("update sheet", "update sheet");
                    // Example: local path "a.jpg" and new resource name "b.jpg" differ, so the old
                    // picture and its thumbnail are deleted before the row is updated; an
                    // unchanged name keeps both files.
                    if (!sheetPath.equals(sheet.getResourceName())) {
                        if (isInsideSavePath(sheetPath)) {
                            file = new File(Constants.SAVE_PATH + sheetPath);
                            file.delete();
                        }
                        if (isInsideSavePath(thPath)) {
                            file = new File(Constants.SAVE_PATH + thPath);
                            file.delete();
                        }
                        Log.d("delete file", "delete file");
                    }
                    extractorEsouvenirs.updateSheet(sheet);
                } else if (sheet.getAction().equals("D")) {
                    // deleted sheets are not inserted
                } else {
                    Log.d("add sheet", "add sheet");
                    extractorEsouvenirs.insertSheet(sheet);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
