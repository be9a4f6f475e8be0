/*
 * Implements the shared synchronization factory contract by building this app's own data and
 * resource synchronizers, passing every argument through unchanged. Each call returns a new
 * object.
 */
package com.teltano.esouvenirs.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltano.esouvenirs.server.SynchronizationData;
import com.teltano.esouvenirs.server.SynchronizationResources;
import com.brimevel.platform.SynchroFinishInterface;

public class SynchronizationFactory implements com.teltano.stimart.common.models.SynchronizationFactory{

    @Override
    public SynchronizationData createSynchronizationData(Context context, SharedPreferences sharedPreferences, String synchroType) {
        return new SynchronizationData(context, sharedPreferences, synchroType);
    }

    @Override
    public SynchronizationResources createSynchronizationResources(Context context, SharedPreferences sharedPreferences, String synchroType, String codeForEndOfSynchro, SynchroFinishInterface synchroFinishInterface) {
        return new SynchronizationResources(context, sharedPreferences, synchroType, codeForEndOfSynchro, synchroFinishInterface);
    }

}
