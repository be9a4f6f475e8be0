package com.teltano.stimart.common.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.brimevel.platform.AppManager;
import com.brimevel.platform.SynchroFinishInterface;
import com.brimevel.platform.SynchroInterface;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;
import com.teltano.stimart.common.dao.Extractor;

import java.util.Date;

/**
 * Base of a synchronization run by SynchronizationTask: it checks that the synchronization is
 * allowed, tells the server when it ends, and records its date or shows its error on the screen
 * (the context) that started it.
 */
public abstract class Synchronization implements SynchroInterface {

    protected static final String TAG = "Synchronization";

    private static final String TYPE_DATA = "data";
    private static final String TYPE_RESOURCES = "resources";
    private static final String VAL_SYNCHRO_END = "synchroEnd";

    protected Context context;
    protected SharedPreferences sharedPrefs;
    protected Extractor extractor;

    /**
     * "data" or "resources".
     */
    private final String synchroType;
    /**
     * Sent to the server at the end of the synchronization, when not null.
     */
    private final String codeForEndOfSynchro;

    /**
     * @param synchroType "data", "resources", or null for "data"
     */
    public Synchronization(Context context, SharedPreferences sharedPrefs, String synchroType) {
        this(context, sharedPrefs, synchroType, null);
    }

    /**
     * @param synchroType         the synchronization type: "data", "resources", or null for "data"
     * @param codeForEndOfSynchro sent to the server at the end of the synchronization, or null
     */
    public Synchronization(Context context, SharedPreferences sharedPrefs, String synchroType, String codeForEndOfSynchro) {
        this.context = context;
        this.sharedPrefs = sharedPrefs;
        // Null means a data synchronization.
        this.synchroType = synchroType == null ? TYPE_DATA : synchroType;
        this.codeForEndOfSynchro = codeForEndOfSynchro;
    }

    public void setExtractor(Extractor extractor) {
        this.extractor = extractor;
    }

    /**
     * The step that follows doSynchro in a synchronization made of several; none here.
     */
    public void nextStepSynchro() {
    }

    /**
     * Resources may always be synchronized; data only from a signed-in account.
     */
    @Override
    public boolean authorizeSynchro() {
        return AppManager.getAppManager(context).authorizeSynchro(synchroType);
    }

    /**
     * Tells the server that the synchronization ended.
     *
     * @return its JSON reply, whose "error" SynchronizationTask reads, or null when it did not answer
     */
    @Override
    public String endOfSynchro() {
        AppManager appManager = AppManager.getAppManager(context);
        // Only the code goes through Uri.encode; the other values are added as they are.
        String url = ConnectionConstants.BASE_URL
                + "&service=" + VAL_SYNCHRO_END
                + "&type=" + synchroType
                + "&serialNumber=" + appManager.getSerialNumber()
                + "&app=" + appManager.getAppSubName()
                + "&lang=" + appManager.getLang();
        if (codeForEndOfSynchro != null) {
            url += "&code=" + Uri.encode(codeForEndOfSynchro);
        }
        Log.d(TAG, "endOfSynchro : " + url);
        return Http.queryServer(url);
    }

    /**
     * Records the date of this synchronization ("yyyy-MM-dd HH:mm"), which the synchronization
     * screen and the information dialog show. No resource step is pending any more, so a later
     * failure is reported from the first step.
     */
    @Override
    public void onSynchroSuccess(int code) {
        // Resources and data keep separate dates, so one type does not hide the age of the other.
        String key = TYPE_RESOURCES.equals(synchroType) ? "synchroResDate" : "synchroDate";
        sharedPrefs.edit()
                .putString(key, Tools.dateTimeToString(new Date()))
                .putInt("managerResourcesStep", 0)
                .apply();
    }

    /**
     * Shows the error on the screen that started the synchronization.
     */
    @Override
    public void onError(int code) {
        Log.e(TAG, synchroType + " synchronization failed, code " + code);
        // Only a screen that implements SynchroFinishInterface is told; for any other context the
        // error is only logged.
        if (context instanceof SynchroFinishInterface) {
            ((SynchroFinishInterface) context).onError();
        }
    }
}
