/*
 * Static helpers for an Android app: building an information dialog from shared preferences, the
 * stored account and app manager values; checking, listing, copying and deleting files; reading a
 * whole file as text; range-checked long to int conversion; and a scale pulse animation. The
 * dialog method fills views by position, pairing a label array from resources with parallel arrays
 * of view ids and values, so their orders must stay aligned. The file helpers build on one
 * another: deleteFile recurses through deleteOrEmptyFolder, and getFilesByNames filters the
 * listing from getFilesInFolder.
 */
package com.teltano.stimart.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.ConnectionConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Tools {

    static private final String TAG = "Tools";

    /**
     *
     * @param context  context
     * @param sp shared preferences
     * @return with dialog info inside
     */
    public static Dialog showDialogInformation(final Context context, SharedPreferences sp) {

        Log.d(TAG, "initializeDialogInformation()");
        // The content view must be set before any findViewById call below, otherwise the lookups
        // find nothing.
        final Dialog dialog = new Dialog(context, R.style.DialogFullscreen);
        dialog.setContentView(R.layout.dialog_about_us_layout);

        // If the stored account can't be parsed, user stays null and the email and last values
        // shown fall back to empty strings.
        Account user = null;
        try {
            user = Account.getAccountFromSP(sp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] labels = context.getResources().getStringArray(R.array.infoLabels);
        String[] infoString = null;
        int[] infoIds = null;

        // The type defaults to an empty string so the equals check below can run on it, while the
        // institution name may stay null.
        String typeInstitution = sp.getString("type", "");
        String nameInstitution = sp.getString("institution", null);
        boolean isShowSubInfo = com.brimevel.tools.Tools.isResourceTrue(context, R.string.show_subscription_informations);
        Log.d(TAG, "insitution type : " + typeInstitution + "\ninstitution name : " + nameInstitution);

        // For the HOME type the email row is shown, the account pseudo replaces the institution
        // name, and the label of the last row is replaced: index 11 when the 12-entry arrays are
        // used, index 9 when the 10-entry arrays are used, both pointing at textViewPseudo.
        if (typeInstitution.equals("HOME")) {
            dialog.findViewById(R.id.textViewEmail).setVisibility(View.VISIBLE);
            if (user != null) {
                nameInstitution = user.getPseudo();
            }

            if(isShowSubInfo){
                labels[11] = context.getResources().getString(R.string.label_particular);
            }
            else{
                labels[9] = context.getResources().getString(R.string.label_particular);
            }
        }

        // The two branches differ only in whether the subscription rows are filled, which changes
        // every later index.
        if (isShowSubInfo) {
            infoIds = new int[]{R.id.textViewAppFullName, R.id.textViewAppLang, R.id.textViewAppVersion,
                    R.id.textViewOSVersion, R.id.textViewEndSub, R.id.textViewBeginSub,
                     R.id.textViewSynchroData, R.id.textViewSynchroRes, R.id.textViewAppUpdate, R.id.textViewSerialNumber, R.id.textViewEmail,
                    R.id.textViewPseudo};

            // A selected main language wins; otherwise the label is the language, plus the
            // alternate language in parentheses when it differs, e.g. lang "fr" and alter "en"
            // give "fr (en)", equal values give "fr".
            String langlabel = AppManager.getAppManager().getMainLang(); // check if main lang was selected
            if(langlabel == null){
                langlabel = AppManager.getAppManager().getLang() + (!AppManager.getAppManager().getLangAlter().equals(
                        AppManager.getAppManager().getLang()) ? " (" + AppManager.getAppManager().getLangAlter()
                        + ")" : "");
            }
            // Stored dates default to empty strings before formatting, so a missing preference
            // still yields a value for every slot.
            infoString = new String[]{AppManager.getAppManager().getAppFullDisplayName(),
                    langlabel,
                    AppManager.getAppManager().getVersionNameAndCode(), Build.VERSION.RELEASE,
                    com.brimevel.tools.Tools.formattedAsDate(sp.getString("beginSubscription", "")),
                    com.brimevel.tools.Tools.formattedAsDate(sp.getString("endSubscription", "")),
                     com.brimevel.tools.Tools
                            .formattedAsDateTime(sp.getString("synchroDate", "")), com.brimevel.tools.Tools
                    .formattedAsDateTime(sp.getString("synchroResDate", "")), com.brimevel.tools.Tools
                    .formattedAsDateTime(sp.getString("firstLaunch", "")), AppManager.getAppManager().getSerialNumber(),
                    user != null ? user.getEmail() : "",
                    user != null ? nameInstitution : ""};
        } else {
            infoIds = new int[]{R.id.textViewAppFullName, R.id.textViewAppLang, R.id.textViewAppVersion,
                    R.id.textViewOSVersion, R.id.textViewSynchroData, R.id.textViewSynchroRes,
                    R.id.textViewAppUpdate, R.id.textViewSerialNumber,
                    R.id.textViewEmail,
                    R.id.textViewPseudo};
            // The language label here is always built from lang and its alternate, without
            // checking a main language.
            infoString = new String[]{AppManager.getAppManager().getAppFullDisplayName(),
                    AppManager.getAppManager().getLang() + (!AppManager.getAppManager().getLangAlter().equals(
                            AppManager.getAppManager().getLang()) ? " (" + AppManager.getAppManager().getLangAlter()
                            + ")" : ""),
                    AppManager.getAppManager().getVersionNameAndCode(), Build.VERSION.RELEASE,
                    com.brimevel.tools.Tools
                            .formattedAsDateTime(sp.getString("synchroDate", "")), com.brimevel.tools.Tools
                    .formattedAsDateTime(sp.getString("synchroResDate", "")), com.brimevel.tools.Tools
                    .formattedAsDateTime(sp.getString("firstLaunch", "")), AppManager.getAppManager().getSerialNumber(),
                    user != null ? user.getEmail() : "",
                    user != null ? nameInstitution : ""};
        }

        // The value array's length drives the loop, and each view gets its label followed by the
        // value in bold through HTML parsing.
        for (int i = 0; i < infoString.length; i++) {
            ((TextView) dialog.findViewById(infoIds[i])).setText(Html.fromHtml(labels[i]
                    + " <b>" + infoString[i] + "</b>"));
        }
        ((TextView) dialog.findViewById(R.id.about_us_content)).setMovementMethod(LinkMovementMethod.getInstance());

        // The server row is shown only when the base URL contains one of two fixed strings; the
        // format joins "Server: " and the URL with a space, giving two spaces between them.
        if (ConnectionConstants.BASE_URL.contains("devserver.example")
                || ConnectionConstants.BASE_URL.contains("192.168.1.32")) { // For developers: when we work
            // with a developer server, show it on the infos popup
            TextView textViewServer = (TextView) dialog.findViewById(R.id.textViewServer);
            textViewServer.setVisibility(View.VISIBLE);
            textViewServer.setText(String.format("%s %s", "Server: ", ConnectionConstants.BASE_URL));
        }

        // Index 2 is the version view in both id arrays, so the red colour always lands on the
        // version row.
        if (com.brimevel.tools.Tools.isDevelopmentMode(context)) {
            // if the development mode has been activated, it is shown in red on the screen
            ((TextView) dialog.findViewById(infoIds[2])).setTextColor(Color.RED);
        }

        // The method returns the dialog without showing it; the caller must call show, and the
        // confirm button only dismisses it.
        dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }


    /**
     * These values select which resource folder fileExists looks in.
     */
    public static final int FILE_TYPE_AUDIO = 1;
    public static final int FILE_TYPE_IMAGE = 2;
    public static final int FILE_TYPE_XML = 3;
    public static final int FILE_TYPE_QUESION_AUDIO = 4;

    /**
     * Checks if a file from app resources (audio, images or xml) exists on user local device
     *
     * @param fileType (static values of Tools)
     * @param fileName this is the name only not the absolute path
     * @return
     */
    public static boolean fileExists(int fileType, String fileName) {
        // The folder path and file name are joined by plain concatenation; an unknown type leaves
        // path null, so the checked path becomes "null" followed by the name.
        String path = null;
        switch (fileType) {
            case FILE_TYPE_AUDIO:
                path = AppResourcesManager.getAppResourcesManager().getPathAudios();
                break;
            case FILE_TYPE_IMAGE:
                path = AppResourcesManager.getAppResourcesManager().getPathImages();
                break;
            case FILE_TYPE_XML:
                path = AppResourcesManager.getAppResourcesManager().getPathXml();
                break;
            case FILE_TYPE_QUESION_AUDIO:
                path = AppResourcesManager.getAppResourcesManager().getPathQuestionsAudios();
        }
        File f = new File(path + fileName);
        if (f.exists()) {
            return true;
        }
        Log.d(TAG, "file: " + fileName + " doesn't exist");
        return false;
    }

    /**
     * Takes a complete path instead of a type and name, and logs a missing file at error level.
     */
    public static boolean fileExists(String path) {
        File f = new File(path);
        if (f.exists()) {
            return true;
        }
        Log.e(TAG, "file: " + path + " don't exist");
        return false;
    }

    /**
     * delete a content of a folder
     *
     * @param parent       the folder
     * @param deleteParent true => also deletes the folder itself
     * @return the result of deleting the folder when deleteParent is true, true otherwise
     */
    public static boolean deleteOrEmptyFolder(File parent, boolean deleteParent) {

        Log.d(TAG, "deleteFolder");

        // result is never changed, so the method returns true whenever the parent is kept or
        // doesn't exist; failures on individual entries are ignored.
        boolean result = true;
        if (parent.exists()) {
            File[] contents = parent.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    Log.d("file", f.getAbsolutePath());
                    // Subfolders are emptied and removed first, since a directory can only be
                    // deleted once it is empty.
                    if (f.isDirectory()) {
                        deleteOrEmptyFolder(f, true);
                    } else {
                        f.delete();
                    }
                }
            }
            if (deleteParent) {
                return parent.delete();
            }
        }
        return result;
    }

    /**
     * Deletes every file of the given list
     *
     * @param files
     * @return true if the list was not empty, false otherwise
     */
    public static boolean deleteFiles(List<File> files) {

        Log.d(TAG, "deleteListFiles");

        // Returns false for a null or empty list; true only means deletion was attempted, as each
        // delete result is ignored.
        if (files != null && !files.isEmpty()) {

            for (File f : files) {
                Log.d("file name", f.getName());
                f.delete();
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes a file or a folder
     * @param path
     * @return
     */
    public static boolean deleteFile(String path) {

        Log.d(TAG, "deleteFile(path)");

        // Returns true when the path existed, whether or not deletion succeeded.
        File file = new File(path);
        if (file.exists()) {
            if (file.isDirectory()) {
                Tools.deleteOrEmptyFolder(file, true);
            } else {
                file.delete();
            }
            Log.d(TAG, "deleted file : " + path);
            return true;
        }
        return false;
    }

    /**
     * @param folderPath   the folder to look in
     * @param namePrefixes the name prefixes to look for
     * @return a list of files of the folder whose names start with one of the prefixes, null if the folder can't be listed
     */
    public static List<File> getFilesByNames(String folderPath, String[] namePrefixes) {
        Log.d(TAG, "getListFilesByNames");

        List<File> matchingFiles = new ArrayList<File>();
        ArrayList<File> filesInFolder = getFilesInFolder(folderPath);

        if (filesInFolder != null) {
            // Prefixes form the outer loop, so results are grouped by prefix and a file matching
            // several prefixes is added once per match, e.g. prefixes "a" and "ab" both add "abc".
            for (int i = 0; i < namePrefixes.length; i++) {
                for (File f : filesInFolder) {
                    if (f.getName().startsWith(namePrefixes[i])) {
                        matchingFiles.add(f);
                    }
                }
            }
            return matchingFiles;
        } else {
            return null;
        }
    }

    /**
     * Finds a list of all files in a directory
     * @param parent a folder
     * @return a list of files inside the folder
     */
    public static ArrayList<File> getFilesInFolder(File parent) {
        Log.d(TAG, "getListFilesInFolder");

        ArrayList<File> listFiles = new ArrayList<File>();
        // listFiles gives null when the path is not a readable directory, so callers get null
        // there but an empty list for an empty folder.
        File[] contents = parent.listFiles();
        if (contents != null) {
            for (File f : contents) {
                listFiles.add(f);
            }
        } else {
            return null;
        }
        return listFiles;
    }

    public static ArrayList<File> getFilesInFolder(String path) {
        return getFilesInFolder(new File(path));
    }

    /**
     * Copy a file to a new destination file
     *
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void copy(File src, File dst) throws IOException {
        // Both streams close automatically even on an exception; the destination is truncated
        // before the 1024-byte chunks are written.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // A read result of 0 or less ends the copy. Both streams are closed on every path.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Casts a long number to an int number safely i.e without changing number value
     * @param value
     * @return
     */
    public static int safeLongToInt(long value) {
        // For example 3000000000L exceeds 2147483647 and throws, while -5L returns -5 unchanged.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (value + " cannot be cast to int without changing its value.");
        }
        return (int) value;
    }

    public static final String SERVER_IMAGE_DIRECTORY = "family/content/img";
    public static final String IMAGE_NAME = "mobileTeltanoFamily.png";

    /**
     * The buffer is sized from available() and filled with a single read call, then decoded as
     * UTF-8; the full content is logged.
     */
    public static String loadFileContent(String filePath) throws Exception {
        InputStream stream = new FileInputStream(filePath);
        int size = stream.available();
        byte[] buffer = new byte[size];
        stream.read(buffer);
        stream.close();
        String json = new String(buffer, "UTF-8");
        Log.d("Json From File", json);

        return json;
    }

    /**
     * Only end values are given, so each axis animates from its current scale to 1.4 over 1000 ms;
     * with REVERSE a repeat count of 1 grows then shrinks back, while 0 grows once and stays
     * enlarged.
     */
    public static void startPulseAnimation(View view, int repetitionCount) {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 1.4f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 1.4f);
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(
                view, pvhX, pvhY);
        anim.setDuration(1000);
        anim.setRepeatCount(repetitionCount);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
    }
}
