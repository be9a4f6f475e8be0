package com.brimevel.platform;

/**
 * Lets an application replace AppManager's rules for synchronization and play.
 */
public interface AppManagerSpecializationInterface {

    /**
     * Decides whether the given kind of synchronization may run.
     */
    boolean authorizeSynchro(String synchroType);

    /**
     * Returns an AppManager.BlockingOrigin for this tag.
     */
    AppManager.BlockingOrigin authorizePlayGame(String tagRfid);
}
