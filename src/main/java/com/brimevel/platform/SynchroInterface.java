package com.brimevel.platform;

/**
 * One synchronization run by SynchronizationTask: doSynchro (or doAddResult) runs off the UI
 * thread, then endOfSynchro returns a JSON string whose optional "error" key decides between
 * onSynchroSuccess and onError.
 */
public interface SynchroInterface {

    boolean authorizeSynchro();

    /**
     * Runs off the UI thread; initialStep is the step the run starts from.
     */
    void doSynchro(int initialStep) throws Exception;

    String endOfSynchro();

    void doAddResult();

    void onSynchroSuccess(int code);

    void onError(int code);
}
