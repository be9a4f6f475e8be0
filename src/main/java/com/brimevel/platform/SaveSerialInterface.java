package com.brimevel.platform;

/**
 * Receives the result of SaveSerialNumbersTask.
 */
public interface SaveSerialInterface {

    void onSuccess(String serialNumber);

    /**
     * Gets no code, unlike ErrorCodeInterface, so every failure looks alike here.
     */
    void onError();
}
