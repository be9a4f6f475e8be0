package com.brimevel.platform;

import org.json.JSONObject;

/**
 * Requester of the subscription or partnership code forms and of ConsumeCodeTask and
 * RetrieveCodeTask.
 */
public interface ConsumeCodeInterface extends ErrorCodeInterface {

    /**
     * secondValue is the form's second field, an e-mail or an engagement code.
     */
    void consumeCode(String code, String secondValue);

    /**
     * message is the server reply, which carries no error.
     */
    void onConsumeCodeSuccess(JSONObject message);

    void retrieveCode(String lastName, String firstName);

    void doRetrieveCode();

    void showConsumeCodeFragment();
}
