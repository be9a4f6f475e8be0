package com.brimevel.platform.server;

import android.content.SharedPreferences;
import android.util.Log;

import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.ErrorCodeInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server addresses, the URL builders shared by every application, and the storage of the
 * subscription block that several replies carry. Every GET URL is BASE_URL followed by
 * "&service=<name>" and "&<parameter>=<value>" pairs, so BASE_URL already holds a query string.
 * Applications extend this class with their own builders.
 */
public class ConnectionConstants {

    private static final String TAG = "ConnectionConstants";

    /**
     * GET base; the default is the replacement server on this machine.
     */
    public static String BASE_URL = "http://localhost:8097/app?newPilotSession=true";
    /**
     * POST base: the service name is appended right after it.
     */
    public static String BASE_URL_POST = "http://localhost:8097/pilot?service=";

    // Kinds of account (sign-up choices)
    public static final int PARTICULAR = 0;
    public static final int PROFESSIONAL = 1;
    public static final int INSTITUTION = 2;

    /**
     * Charset name for URLEncoder.encode(String, String).
     */
    private static final String UTF8 = "UTF-8";

    /**
     * Each value is sent as the service parameter; changing one changes which server service is
     * called.
     */
    private static final String VAL_CHECK_AND_SET_DEVICE = "checkAndSetDevice";
    private static final String VAL_ACTIVATE_SUBSCRIPTION = "activateSubscription";
    private static final String VAL_CHECK_APP_UPDATE = "checkAppUpdate";
    private static final String VAL_DOWNLOAD_APP_UPDATE = "downloadAppUpdate";
    private static final String VAL_GET_RESOURCES_FOR_APP = "getResourcesForApp";
    private static final String VAL_GET_IN_APP_PROMO = "getInAppPromo";
    private static final String VAL_GOOGLE_PAYMENT_CONFIRMATION = "googlePaymentConfirmation";
    private static final String VAL_CREATE_ACCOUNT = "createAccount";
    private static final String VAL_LOG_IN = "logIn";
    private static final String VAL_ATTACH_TO_INSTITUTION = "attachToInstitution";
    private static final String VAL_RENEW_CODE = "renewCode";
    private static final String VAL_SUBSCRIPTION = "subscription";
    private static final String VAL_CONSUME_CODE = "consumeCode";
    private static final String VAL_RETRIEVE_CODE = "retrieveCode";
    private static final String VAL_SAVE_SERIAL_NUMBERS = "saveSerialNumbers";

    /**
     * Only the GET and POST bases are kept: nothing reads the other arguments.
     */
    public static void setBaseUrl(String baseUrl, String baseUrlSecond, String baseUrlPost, String fourth, String fifth) {
        // Builders read BASE_URL when called, so a URL built before this call keeps the old base.
        BASE_URL = baseUrl;
        BASE_URL_POST = baseUrlPost;
    }

    /**
     * Stores the subscription block of a reply (device check, log-in, account creation, code,
     * renewal, payment, activation) in the preferences and in AppManager. Keys missing from the
     * reply leave the stored values as they are. A reply that carries an "email" carries the
     * account itself, which is then stored as the account.
     */
    public static void setSubscriptionDates(JSONObject json, SharedPreferences sp) throws JSONException {
        if (json == null) {
            return;
        }
        // Every key goes into one editor, so the single apply below writes them together.
        SharedPreferences.Editor editor = sp.edit();
        AppManager appManager = AppManager.getAppManager();

        if (json.has("subscriptionState")) {
            String subscriptionState = json.getString("subscriptionState");
            editor.putString("subscriptionState", subscriptionState);
            // AppManager may not exist yet; then only the preferences are updated.
            if (appManager != null) {
                appManager.setIsSubscriptionValid(subscriptionState);
            }
        }
        if (json.has("beginSubscription")) {
            editor.putString("beginSubscription", json.getString("beginSubscription"));
        }
        if (json.has("endSubscription")) {
            editor.putString("endSubscription", json.getString("endSubscription"));
        }
        if (json.has("mode")) {
            String mode = json.getString("mode");
            editor.putString("mode", mode);
            if (appManager != null) {
                appManager.setMode(mode);
            }
        }
        if (json.has("type")) {
            editor.putString("type", json.getString("type"));
        }
        if (json.has("institution")) {
            String institution = json.getString("institution");
            // No institution name: the key is removed, since readers test it against null.
            if (institution.isEmpty()) {
                editor.remove("institution");
            } else {
                editor.putString("institution", institution);
            }
        }
        if (json.has("code")) {
            editor.putString("code", json.getString("code"));
        }
        // apply writes to disk in the background, but reads of sp see the new values at once.
        editor.apply();

        String email = json.optString("email");
        if (!email.isEmpty()) {
            new Account(json).saveInSP(sp);
        }
    }

    /**
     * Reads a task's reply. No reply gives onError(18), a reply that isn't JSON onError(99), and a
     * non-empty "error" its code (unknownCode when the string is unknown), unless unknownCode is
     * negative: then any JSON reply is returned as it is. Returns null when an error was reported.
     */
    static JSONObject readReply(String result, ErrorCodeInterface requester, int unknownCode) {
        // Http.queryServer returns null for a failed request or any status but 200.
        if (result == null) {
            requester.onError(18);
            return null;
        }
        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (JSONException e) {
            requester.onError(99);
            return null;
        }
        String error = json.optString("error");
        if (unknownCode >= 0 && !error.isEmpty()) {
            // Example: "wrongPassword" gives 22; "foo" with unknownCode 99 gives 99.
            requester.onError(errorCode(error, unknownCode));
            return null;
        }
        return json;
    }

    /**
     * Server error strings (the "error" value of a reply) as the integer codes the requesters
     * show; an unknown string gives defaultCode.
     */
    static int errorCode(String error, int defaultCode) {
        // A switch on a null String throws NullPointerException; readReply only passes a non-empty
        // string.
        switch (error) {
            case "duplicateEmail":
                // Codes here must stay clear of 18 (no reply) and 99 (undefined), which readReply
                // reports itself, and of 1 to 7, which the forms use.
                return 11;
            case "duplicatePseudo":
                return 12;
            case "invalidCode":
                return 13;
            case "alreadyUsedCode":
                return 14;
            case "alreadyUsedCodeByMe":
                return 15;
            case "subscriptionTerminal":
                return 16;
            case "accountCreationFailed":
                return 17;
            case "userNotFound":
                return 21;
            case "wrongPassword":
                return 22;
            case "notAppAccount":
                return 23;
            case "duplicateSerialNumber":
                return 24;
            case "invalidUser":
                return 98;
            default:
                return defaultCode;
        }
    }

    /**
     * URL-encodes a value as UTF-8; null gives "".
     */
    private static String encode(String value) {
        // A null value gives an empty parameter, such as "&code=", rather than the text "null".
        if (value == null) {
            return "";
        }
        try {
            // Form encoding: "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            return value;
        }
    }

    /**
     * BASE_URL, the service and the device's serial number.
     */
    private static String serviceUrl(String service) {
        // getAppManager() must return an instance here, or this throws NullPointerException;
        // urlSaveSerialNumbers takes its serial number as an argument for that reason.
        return BASE_URL
                + "&service=" + service
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber();
    }

    /**
     * serviceUrl followed by the application and its language.
     */
    private static String serviceUrlWithApp(String service) {
        return serviceUrl(service)
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang();
    }

    /**
     * Device check and registration; the stored account's user id and e-mail are added when
     * there is one.
     */
    public static String urlCheckAndSetDevice(SharedPreferences sp) throws UnsupportedEncodingException {
        String url = serviceUrlWithApp(VAL_CHECK_AND_SET_DEVICE);
        // -1 and null mean no stored account; an unreadable one is logged and treated the same
        // way.
        int userId = -1;
        String email = null;
        try {
            userId = Account.getUserIdFromSP(sp);
            email = Account.getEmailFromSP(sp);
        } catch (JSONException e) {
            Log.e(TAG, "stored account unreadable", e);
        }
        // Only positive ids are sent; 0 and -1 are left out.
        if (userId > 0) {
            url += "&userId=" + userId;
        }
        if (email != null && !email.isEmpty()) {
            url += "&email=" + encode(email);
        }
        return url;
    }

    public static String urlActivateSubscription() {
        return serviceUrlWithApp(VAL_ACTIVATE_SUBSCRIPTION);
    }

    public static String urlCheckAppUpdate() {
        // versionCode is a number and is appended as it is; versionName is text, so it is encoded.
        return serviceUrlWithApp(VAL_CHECK_APP_UPDATE)
                + "&versionCode=" + AppManager.getAppManager().getVersionCode()
                + "&versionName=" + encode(AppManager.getAppManager().getVersionName());
    }

    public static String urlDownloadAppUpdate(String version) {
        return serviceUrlWithApp(VAL_DOWNLOAD_APP_UPDATE)
                + "&versionNumber=" + encode(version);
    }

    /**
     * Resource zip. The code is sent when useCode is set and a code is stored; downloadAll asks
     * for every resource (the images folder is missing). The last four flags are always false in
     * the callers and are not sent.
     */
    public static String urlGetResourcesForApp(boolean useCode, String code, boolean downloadAll, boolean flag2,
                                               boolean flag3, boolean flag4, boolean flag5, SharedPreferences sp) {
        // sp is not read either.
        String url = serviceUrlWithApp(VAL_GET_RESOURCES_FOR_APP);
        // Only a null code is left out; an empty code is sent as "&code=".
        if (useCode && code != null) {
            url += "&code=" + encode(code);
        }
        if (downloadAll) {
            url += "&all=true";
        }
        return url;
    }

    public static String urlGetInAppPromo(String code) {
        // serviceUrl, not serviceUrlWithApp: no app or lang parameter is sent.
        return serviceUrl(VAL_GET_IN_APP_PROMO)
                + "&code=" + encode(code);
    }

    public static String urlInAppPaymentConfirmation(String sku, String purchaseToken) {
        // Both values are encoded, so a token holding + or = reaches the server as it is.
        return serviceUrl(VAL_GOOGLE_PAYMENT_CONFIRMATION)
                + "&sku=" + encode(sku)
                + "&purchaseToken=" + encode(purchaseToken);
    }

    /**
     * Account creation: accountType (PARTICULAR, PROFESSIONAL or INSTITUTION as a number), then
     * the fields the form filled in; empty fields are left out, the three letter choices are
     * "true" or "false" and are sent for an individual account only.
     */
    static String urlCreateAccount(Account account) {
        StringBuilder url = new StringBuilder(serviceUrl(VAL_CREATE_ACCOUNT));
        // The account type is sent as a number, for example 0 for PARTICULAR.
        url.append("&accountType=").append(account.getAccountType());
        appendIfSet(url, "email", account.getEmail());
        appendIfSet(url, "password", account.getPassword());
        appendIfSet(url, "pseudo", account.getPseudo());
        appendIfSet(url, "code", account.getCode());
        // Other account types send none of the three letter choices, even when they are set.
        if (account.getAccountType() == PARTICULAR) {
            url.append("&letterEndSubscription=").append(account.isLetterEndSubscription())
                    .append("&newsletter=").append(account.isNewsletter())
                    .append("&letterStats=").append(account.isLetterStats());
        }
        appendIfSet(url, "institutionType", account.getInstitutionType());
        appendIfSet(url, "contactName", account.getContactName());
        appendIfSet(url, "institutionName", account.getInstitutionName());
        appendIfSet(url, "name", account.getName());
        appendIfSet(url, "firstname", account.getFirstname());
        appendIfSet(url, "establishment", account.getEstablishment());
        appendIfSet(url, "address", account.getAddress());
        appendIfSet(url, "city", account.getCity());
        appendIfSet(url, "zip", account.getZip());
        appendIfSet(url, "phone", account.getPhone());
        return url.toString();
    }

    private static void appendIfSet(StringBuilder url, String parameter, String value) {
        // Null and empty both leave the parameter out, unlike encode alone, which would send it
        // empty.
        if (value != null && !value.isEmpty()) {
            url.append('&').append(parameter).append('=').append(encode(value));
        }
    }

    static String urlLogIn(String login, String password) {
        return serviceUrl(VAL_LOG_IN)
                + "&login=" + encode(login)
                + "&password=" + encode(password);
    }

    static String urlAttachToInstitution(String login, String password, String codeLogin, String codeValue) {
        return serviceUrl(VAL_ATTACH_TO_INSTITUTION)
                + "&login=" + encode(login)
                + "&password=" + encode(password)
                + "&codeLogin=" + encode(codeLogin)
                + "&codeValue=" + encode(codeValue);
    }

    static String urlRenewCode(String code) {
        return serviceUrl(VAL_RENEW_CODE)
                + "&code=" + encode(code);
    }

    static String urlSubscription(String email) {
        return serviceUrl(VAL_SUBSCRIPTION)
                + "&email=" + encode(email);
    }

    /**
     * @param engagementCode second value of the code form (an e-mail or an engagement code), or
     *                       null when there is none
     */
    static String urlConsumeCode(String code, String engagementCode, int userId) {
        // userId is sent whatever its value, including -1 or 0.
        String url = serviceUrl(VAL_CONSUME_CODE)
                + "&code=" + encode(code)
                + "&userId=" + userId;
        // Only null leaves engagementCode out; an empty string is sent as "&engagementCode=".
        if (engagementCode != null) {
            url += "&engagementCode=" + encode(engagementCode);
        }
        return url;
    }

    static String urlRetrieveCode(String lastName, String firstName) {
        return serviceUrl(VAL_RETRIEVE_CODE)
                + "&lastName=" + encode(lastName)
                + "&firstName=" + encode(firstName);
    }

    /**
     * Takes the serial number as an argument: it is built while AppManager is still being
     * created, so AppManager.getAppManager() may be null.
     */
    static String urlSaveSerialNumbers(String serialNumber, String serialNumberRequest) {
        // Starts from BASE_URL directly because serviceUrl would read AppManager.
        return BASE_URL
                + "&service=" + VAL_SAVE_SERIAL_NUMBERS
                + "&serialNumber=" + serialNumber
                + "&serialNumberRequest=" + encode(serialNumberRequest);
    }
}
