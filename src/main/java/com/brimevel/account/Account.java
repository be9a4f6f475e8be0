/*
 * Holds one account of one of three kinds, each with its own constructor, and moves it between
 * memory and a JSON string in SharedPreferences. saveInSP writes the fields under the same key
 * constants that the JSON constructor reads. A saved account therefore reads back with the same
 * values, except the password, which comes back null. Each static getter parses the stored string
 * again. Each returns its own value when nothing is stored, and throws JSONException when the
 * stored text is not a JSON object.
 */
package com.brimevel.account;

import android.content.SharedPreferences;

import com.brimevel.platform.server.ConnectionConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user account: built by the sign-up forms (one constructor per kind of account) or read
 * back from the default preferences, where it is kept as a JSON string under the key "account".
 * The password is sent to the server on creation but never stored.
 */
public class Account {

    /**
     * The one preferences key that saveInSP writes and that all three static getters read; if it
     * changes, the getters no longer find accounts saved under the old key.
     */
    private static final String SP_KEY = "account";

    /**
     * Field names inside the stored JSON; the JSON constructor and saveInSP must use the same
     * constant, or a field saved under one name reads back null or false.
     */
    private static final String KEY_ACCOUNT_TYPE = "accountType";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PSEUDO = "pseudo";
    private static final String KEY_CODE = "code";
    private static final String KEY_LETTER_END_SUBSCRIPTION = "letterEndSubscription";
    private static final String KEY_NEWSLETTER = "newsletter";
    private static final String KEY_LETTER_STATS = "letterStats";
    private static final String KEY_INSTITUTION_TYPE = "institutionType";
    private static final String KEY_CONTACT_NAME = "contactName";
    private static final String KEY_INSTITUTION_NAME = "institutionName";
    private static final String KEY_NAME = "name";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_ESTABLISHMENT = "establishment";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_CITY = "city";
    private static final String KEY_ZIP = "zip";
    private static final String KEY_PHONE = "phone";

    private int accountType = ConnectionConstants.PARTICULAR;
    /**
     * Stays 0 for accounts built by the form constructors until setUserId is called.
     */
    private int userId = 0;
    private String email;
    private String pseudo;
    /**
     * Only the three form constructors set it; an account read from JSON has it null because
     * saveInSP never writes it.
     */
    private String password;
    private String code;
    private boolean letterEndSubscription;
    private boolean newsletter;
    private boolean letterStats;
    /**
     * Individual accounts leave these null. Institution and professional accounts both fill
     * institutionType, address, city, zip and phone; only institutions fill contactName and
     * institutionName, and only professionals fill name, firstname and establishment.
     */
    private String institutionType;
    private String contactName;
    private String institutionName;
    private String name;
    private String firstname;
    private String establishment;
    private String address;
    private String city;
    private String zip;
    private String phone;

    /**
     * Reads an account saved by saveInSP, or an older account JSON as the server sent it; keys
     * that are missing stay empty.
     */
    public Account(JSONObject json) {
        // A missing or non-numeric accountType falls back to PARTICULAR, so a JSON object without
        // it reads as an individual account.
        accountType = json.optInt(KEY_ACCOUNT_TYPE, ConnectionConstants.PARTICULAR);
        userId = json.optInt(KEY_USER_ID, 0);
        // The optString helper keeps missing and JSON-null values as null rather than turning them
        // into strings.
        email = optString(json, KEY_EMAIL);
        pseudo = optString(json, KEY_PSEUDO);
        code = optString(json, KEY_CODE);
        // optBoolean without a fallback gives false when the key is missing.
        letterEndSubscription = json.optBoolean(KEY_LETTER_END_SUBSCRIPTION);
        newsletter = json.optBoolean(KEY_NEWSLETTER);
        letterStats = json.optBoolean(KEY_LETTER_STATS);
        institutionType = optString(json, KEY_INSTITUTION_TYPE);
        contactName = optString(json, KEY_CONTACT_NAME);
        institutionName = optString(json, KEY_INSTITUTION_NAME);
        name = optString(json, KEY_NAME);
        firstname = optString(json, KEY_FIRSTNAME);
        establishment = optString(json, KEY_ESTABLISHMENT);
        address = optString(json, KEY_ADDRESS);
        city = optString(json, KEY_CITY);
        zip = optString(json, KEY_ZIP);
        phone = optString(json, KEY_PHONE);
    }

    /**
     * Individual account; code is null when the form has no code field.
     */
    public Account(String email, String pseudo, String password, String code,
                   boolean letterEndSubscription, boolean newsletter, boolean letterStats) {
        // A null code is left out by saveInSP and reads back as null.
        this.accountType = ConnectionConstants.PARTICULAR;
        this.email = email;
        this.pseudo = pseudo;
        this.password = password;
        this.code = code;
        this.letterEndSubscription = letterEndSubscription;
        this.newsletter = newsletter;
        this.letterStats = letterStats;
    }

    /**
     * Institution account.
     */
    public Account(String institutionType, String contactName, String institutionName, String email,
                   String password, String address, String city, String zip, String phone) {
        // Leaves pseudo, code and the three letter flags at null and false, so they are saved as
        // absent and false.
        this.accountType = ConnectionConstants.INSTITUTION;
        this.institutionType = institutionType;
        this.contactName = contactName;
        this.institutionName = institutionName;
        this.email = email;
        this.password = password;
        this.address = address;
        this.city = city;
        this.zip = zip;
        this.phone = phone;
    }

    /**
     * Professional account.
     */
    public Account(String institutionType, String name, String firstname, String email, String password,
                   String establishment, String address, String city, String zip, String phone) {
        this.accountType = ConnectionConstants.PROFESSIONAL;
        this.institutionType = institutionType;
        this.name = name;
        this.firstname = firstname;
        this.email = email;
        this.password = password;
        this.establishment = establishment;
        this.address = address;
        this.city = city;
        this.zip = zip;
        this.phone = phone;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null; checking it first keeps
     * an explicit null from coming back as the text "null". Example: {} and {"email":null} both
     * give null, while {"zip":75001} gives "75001".
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Omitting null fields lets optString read them back as null, so saving and loading keeps null
     * as null.
     */
    private static void putIfNotNull(JSONObject json, String key, String value) throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }

    /**
     * Stores the account, without its password, under the key "account".
     */
    public void saveInSP(SharedPreferences sp) {
        JSONObject json = new JSONObject();
        try {
            // accountType and userId are always written, even when userId is still 0.
            json.put(KEY_ACCOUNT_TYPE, accountType);
            json.put(KEY_USER_ID, userId);
            putIfNotNull(json, KEY_EMAIL, email);
            putIfNotNull(json, KEY_PSEUDO, pseudo);
            putIfNotNull(json, KEY_CODE, code);
            json.put(KEY_LETTER_END_SUBSCRIPTION, letterEndSubscription);
            json.put(KEY_NEWSLETTER, newsletter);
            json.put(KEY_LETTER_STATS, letterStats);
            putIfNotNull(json, KEY_INSTITUTION_TYPE, institutionType);
            putIfNotNull(json, KEY_CONTACT_NAME, contactName);
            putIfNotNull(json, KEY_INSTITUTION_NAME, institutionName);
            putIfNotNull(json, KEY_NAME, name);
            putIfNotNull(json, KEY_FIRSTNAME, firstname);
            putIfNotNull(json, KEY_ESTABLISHMENT, establishment);
            putIfNotNull(json, KEY_ADDRESS, address);
            putIfNotNull(json, KEY_CITY, city);
            putIfNotNull(json, KEY_ZIP, zip);
            putIfNotNull(json, KEY_PHONE, phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply writes in the background and replaces the whole stored string, so a field that is
        // now null disappears rather than keeping an older saved value. This runs even after a
        // failed put, saving the fields put before it.
        sp.edit().putString(SP_KEY, json.toString()).apply();
    }

    /**
     * @return -1 when no account is stored, 0 when the stored account has no user id yet
     */
    public static int getUserIdFromSP(SharedPreferences sp) throws JSONException {
        // A stored string that is not a JSON object makes the constructor below throw
        // JSONException to the caller.
        String accountStr = sp.getString(SP_KEY, null);
        if (accountStr == null) {
            return -1;
        }
        // Gives 0 for a stored account without a userId key or with a non-numeric one, which keeps
        // it apart from -1 for nothing stored.
        return new JSONObject(accountStr).optInt(KEY_USER_ID, 0);
    }

    /**
     * @return null when no account (or no e-mail) is stored
     */
    public static String getEmailFromSP(SharedPreferences sp) throws JSONException {
        String accountStr = sp.getString(SP_KEY, null);
        if (accountStr == null) {
            return null;
        }
        // The helper returns null both for a missing e-mail and for an explicit JSON null.
        return optString(new JSONObject(accountStr), KEY_EMAIL);
    }

    /**
     * @return null when no account is stored
     */
    public static Account getAccountFromSP(SharedPreferences sp) throws JSONException {
        String accountStr = sp.getString(SP_KEY, null);
        if (accountStr == null) {
            return null;
        }
        // The result's password is null because saveInSP never writes it.
        return new Account(new JSONObject(accountStr));
    }

    public int getAccountType() {
        return accountType;
    }

    /**
     * Changes only this object; saveInSP must be called again for getUserIdFromSP to see the new
     * id.
     */
    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public String getPseudo() {
        return pseudo;
    }

    /**
     * Null for any account read back from preferences.
     */
    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    public boolean isLetterEndSubscription() {
        return letterEndSubscription;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isLetterStats() {
        return letterStats;
    }

    public String getInstitutionType() {
        return institutionType;
    }

    public String getContactName() {
        return contactName;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getEstablishment() {
        return establishment;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * For logs: every field but the password.
     */
    @Override
    public String toString() {
        // Besides the password, this also leaves out address, phone and the three letter flags.
        return "Account{accountType=" + accountType + ", userId=" + userId + ", email=" + email
                + ", pseudo=" + pseudo + ", code=" + code + ", institutionType=" + institutionType
                + ", contactName=" + contactName + ", institutionName=" + institutionName
                + ", name=" + name + ", firstname=" + firstname + ", establishment=" + establishment
                + ", city=" + city + ", zip=" + zip + "}";
    }
}
