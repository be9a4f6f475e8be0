package com.teltano.stimart.common.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevel.platform.SynchroFinishInterface;

/**
 * Builds an application's data and resource synchronizations for the synchronization screen.
 */
public interface SynchronizationFactory {

    /**
     * @param url the synchronization type the screen received ("data" or null)
     */
    SynchronizationData createSynchronizationData(Context context, SharedPreferences sharedPreferences, String url);

    /**
     * @param url                    the synchronization type ("resources")
     * @param path                   the code sent at the end of the synchronization, or null
     * @param synchroFinishInterface the screen that shows the steps and the progress
     */
    SynchronizationResources createSynchronizationResources(Context context, SharedPreferences sharedPreferences,
                                                            String url, String path,
                                                            SynchroFinishInterface synchroFinishInterface);
}
