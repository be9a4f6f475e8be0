package com.teltano.stimart.common.server;

/**
 * Listener of a DownloadFile; it is called on the downloading thread.
 */
public interface DownloadFileInterface {

    void onDownloadSuccess() throws Exception;

    void onDownloadFailure(Exception e);

    /**
     * DownloadFile calls this only when the length is known, so total is above 0.
     */
    void onDownloadProgress(long consumed, int total);
}
