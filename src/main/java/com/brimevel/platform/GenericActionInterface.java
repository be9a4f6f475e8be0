package com.brimevel.platform;

/**
 * Action run by UpdatePersonTask: doAction runs off the UI thread when authorizedAction allows it,
 * then endOfAction returns the result code ("0U", "0D", "19", "41", or anything else for an error).
 */
public interface GenericActionInterface {

    boolean authorizedAction();

    /**
     * Runs off the UI thread, so it must not touch views.
     */
    void doAction();

    String endOfAction();
}
