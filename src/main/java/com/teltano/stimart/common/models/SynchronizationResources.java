package com.teltano.stimart.common.models;

import com.brimevel.platform.SynchroInterface;

/**
 * Synchronization of the downloaded resources with the server.
 */
public interface SynchronizationResources extends SynchroInterface {
}
