package com.teltano.stimart.common.models;

import com.brimevel.platform.SynchroInterface;

/**
 * Synchronization of the local records (profiles, sessions...) with the server.
 */
public interface SynchronizationData extends SynchroInterface {
}
