package com.brimevel.platform;

/**
 * Screen that shows a synchronization: its steps, its progress and its end.
 */
public interface SynchroFinishInterface {

    /**
     * Called once, at the end of the synchronization, with its result code.
     */
    void onSynchroFinish(int resultCode);

    /**
     * @param percent 0 to 100
     */
    void setSynchroProgress(int percent);

    void onStepFinish(int step);

    void onError();
}
