package com.brimevel.platform.server;

import org.json.JSONObject;

/**
 * Receives the result of a GenericServerRequestAsyncTask.
 */
public interface GenericServerRequestAsyncTaskInterface {

    /**
     * @param requestTag the tag the task was created with
     * @param json the reply, which has no "error"
     */
    void onAsyncTaskSuccess(String requestTag, JSONObject json);

    /**
     * @param error the "error" value of the reply, for example "invalidCode"
     */
    void onError(String error);

    /**
     * @param errorCodeResource id of the string resource describing the failure
     *                          (error_server_down when there was no reply, error_undefined when
     *                          the reply was not JSON)
     */
    void onError(int errorCodeResource);
}
