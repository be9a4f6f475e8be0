package com.teltano.stimart.common.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevel.platform.SynchroFinishInterface;

/**
 * Builds an application's data and resource synchronizations for the synchronization screen.
 */
public interface SynchronizationFactory {

    /**
     * @param synchroType the synchronization type the screen received ("data" or null)
     */
    SynchronizationData createSynchronizationData(Context context, SharedPreferences sharedPreferences, String synchroType);

    /**
     * @param synchroType            the synchronization type ("resources")
     * @param codeForEndOfSynchro    the code sent at the end of the synchronization, or null
     * @param synchroFinishInterface the screen that shows the steps and the progress
     */
    SynchronizationResources createSynchronizationResources(Context context, SharedPreferences sharedPreferences,
                                                            String synchroType, String codeForEndOfSynchro,
                                                            SynchroFinishInterface synchroFinishInterface);
}
