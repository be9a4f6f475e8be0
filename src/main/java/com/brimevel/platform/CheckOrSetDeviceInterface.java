package com.brimevel.platform;

import org.json.JSONObject;

/**
 * Receives the result of CheckOrSetDeviceTask.
 */
public interface CheckOrSetDeviceInterface {

    /**
     * @param res the reply, or null when there was none
     * @param errorCode 18 when the server did not answer, 99 otherwise
     */
    void onFailure(JSONObject res, int errorCode);

    /**
     * Called when the server answers deviceNotExists or identification_error.
     */
    void onDeviceVerificationFailure(JSONObject res);

    /**
     * CheckOrSetDeviceTask always passes true for displaySuccessMessage.
     */
    void onDeviceVerificationSuccess(JSONObject res, boolean displaySuccessMessage);

    /**
     * Called when the server answers subscription_error; res still holds the reply.
     */
    void onDeviceVerificationWarning(JSONObject res);
}
