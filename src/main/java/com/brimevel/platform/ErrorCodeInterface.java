package com.brimevel.platform;

/**
 * Receives an integer error code: 1 to 7 come from the forms' own checks, the others from the
 * server tasks (for example 18 server down, 99 undefined error).
 */
public interface ErrorCodeInterface {

    /**
     * The server tasks call this from onPostExecute, so it runs on the UI thread.
     */
    void onError(int errorCode);
}
