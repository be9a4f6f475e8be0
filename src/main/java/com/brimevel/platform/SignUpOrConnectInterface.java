package com.brimevel.platform;

import com.brimevel.account.Account;

import org.json.JSONObject;

/**
 * Requester of the sign-up, log-in and institution forms and of the account server tasks.
 */
public interface SignUpOrConnectInterface extends ErrorCodeInterface {

    void doConnect(int typeOfAccount);

    /**
     * @param typeOfAccount ConnectionConstants.PARTICULAR, PROFESSIONAL or INSTITUTION
     */
    void doSignUp(int typeOfAccount);

    void doSelectTypeForConnect();

    void doVisit();

    void doSelectTypeForSignUp(boolean afterSuccess);

    /**
     * Empty or null fields of account are left out of the request that urlCreateAccount builds.
     */
    void createAccount(Account account);

    void logIn(String login, String password);

    /**
     * login and password are the user's; codeLogin and codeValue are the institution's code pair.
     */
    void attachToInstitution(String login, String password, String codeLogin, String codeValue);

    /**
     * @param status 0 when the server created the account (message is its reply), 1 when the user
     *               closes the success panel (message is null)
     */
    void onCreateAccountSuccess(int status, JSONObject message);

    /**
     * @param status 0 when the server accepted the request (message is its reply), otherwise the
     *               form is closed
     */
    void onAttachInstitutionSuccess(int status, JSONObject message);

    /**
     * message is the server reply, which carries no error; it is called on the UI thread.
     */
    void onLoginSuccess(JSONObject message);

    void onReturn();
}
