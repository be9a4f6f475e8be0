/*
 * Collects the request keys, service names and values that the app uses with its server, and
 * builds GET request URLs from them. Each url method starts from BASE_URL or BASE_URL_POST,
 * inherited from ConnectionConstants, and appends a service name plus the device serial number
 * from AppManager. Most also append the app sub-name and language. The person methods URL-encode
 * names as UTF-8 and add optional fields only when they are present.
 */
package com.teltano.stimart.utils;

import com.teltano.stimart.common.models.Person;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.ConnectionConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class StimartConnectionConstants extends ConnectionConstants {

    public static final int DEFAULT_SUBSCRIPTION_DURATION = 3;

    /**
     * Service name for urlAddPerson; existLocal is sent as one of the two string values below.
     */
    private static final String VAL_ADD_PERSON = "addPerson";
    public static final String ADD_PERSON_TRUE = "true";
    public static final String ADD_PERSON_FALSE = "false";
    public static final String JSON_PARAM_CONFLICT_ID = "conflictId";

    /**
     * Service name used by urlUpdatePerson, which targets a person by server ID rather than
     * creating one.
     */
    public static final String VAL_UPDATE_PERSON = "updatePersonFromMobile";
    public static final String JSON_PARAM_FIRSTNAME = "firstname";
    public static final String JSON_PARAM_NAME = "name";
    public static final String JSON_PARAM_BIRTHDATE = "birthdate";

    private static final String VAL_SYNCHRO_PERSONS = "synchroPersons";
    public static final String JSON_PARAM_PERSON_ROLE = "role";
    public static final String JSON_PARAM_ALIAS_PERSON = "aliasPerson";
    public static final String JSON_PARAM_STATUS = "status";

    private static final String VAL_SYNCHRO_RESULTS = "synchroResults";
    private static final String VAL_ADD_SCORE = "createResult";

    public static final String JSON_PARAM_BEGIN_SUBSCRIPTION = "beginDate";
    /**
     * Same key value as JSON_PARAM_NAME, as JSON_PARAM_FIRSTNAME_USER is with
     * JSON_PARAM_FIRSTNAME; either constant yields the same key.
     */
    public static final String JSON_PARAM_NAME_USER = "name";
    public static final String JSON_PARAM_FIRSTNAME_USER = "firstname";
    public static final String JSON_PARAM_SUBSCRIPTION_DURATION = "subscription";
    public static final String JSON_PARAM_USER_ID = "userId";

    public static final String JSON_PARAM_URL_IMAGE_SERVER = "urlImageServer";
    public static final String JSON_PARAM_SEX = "sex";

    public static final String JSON_PARAM_ROLE = "role";
    public static final String TOKEN = "token";
    public static final String JSON_PARAM_RESULT_ID = "resultId";
    public static final String JSON_PARAM_PERSON_ID = "personId";
    public static final String JSON_PARAM_PERSON = "person";


    /**
     * ERROR and JSON_PARAM_ERROR hold the same string, so either matches the same key.
     */
    public static final String ERROR = "error";
    public static final String JSON_PARAM_ERROR = "error";

    public static final String MULTI_PART_PARAM_SENDER_PERSON_ID = "senderPersonId";
    public static final String MULTI_PART_PARAM_RECEIVER_UUID = "receiverUserId";


    private static final String VAL_UPDATE_RESOURCES = "updateResources";

    public static final String VAL_ADD_MESSAGE = "sendMessage";
    public static final String JSON_PARAM_MESSAGE = "textMessage";
    public static final String MULTI_PART_PARAM_MESSAGE = "message";
    public static final String MULTI_PART_PARAM_DATE = "date";
    public static final String JSON_PARAM_CHECKED = "checked";
    public static final String JSON_PARAM_OBJET_MESSAGE = "objectMessage";
    public static final String MULTI_PART_PARAM_OBJECT_MESSAGE = "objectMessage";
    public static final String MULTI_PART_DIRECTORY = "directory";
    public static final String MULTI_PART_FILE = "file";
    public static final String MULTI_PART_PARAM_FROM_USER_TO_PERSON = "fromUser2Person";
    public static final String JSON_PARAM_FROM_USER_TO_PERSON = "fromUser2Person";
    public static final String MULTI_PART_PARAM_CHECKED = "checked";
    public static final String JSON_PARAM_DATE = "date";
    public static final String JSON_PARAM_ACTIVE = "active";

    public static final String VAL_SYNCHRO_MESSAGES_AND_USERS = "synchroMessagesAndUsers";
    public static final String JSON_PARAM_MESSAGE_ID = "messageId";

    public static final String VAL_UPDATE_MESSAGE = "updateMessageState";

    /**
     * Already carries the leading ampersand and equals sign, so the message ID is appended
     * directly after it.
     */
    public static final String PARAM_MESSAGE_ID = "&messageId=";

    public static final String VAL_TYPE_CHECKED = "checked";
    /**
     * Single-letter flag value; TRUE below holds the same "T".
     */
    public static final String VAL_CHECKED_MESSAGE = "T";
    public static final String JSON_PARAM_UPDATE_NEEDED = "updateNeeded";
    public static final String JSON_PARAM_NEW_APP_VERSION = "versionNumber";

    public static final String JSON_PARAM_SERVER_ID = "serverId";
    public static final String JSON_PARAM_DEVICE_NOT_EXISTS = "deviceNotExists";

    /**
     * Charset name passed to URLEncoder.encode in the person URL builders.
     */
    public static final String UTF8 = "UTF-8";
    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String JSON_PARAM_MERGE = "Merge";
    public static final String MERGE = "Merge";
    public static final String SPLIT = "Split";
    public static final String JSON_PARAM_TRASH = "trash";
    public static final String JSON_PARAM_LINK_ID = "linkId";

    public static final String VAL_DOWNLOAD_IMAGE = "downloadImage";

    /**
     * Suffixes of shared preference key names; the two keys below are separate daily game entries.
     */
    public static final String SHARED_PREFS_SUFFIX_DAY = "_day";
    public static final String SHARED_PREFS_SUFFIX_INDEX = "_index";

    public static final String SHARED_PREFS_DAILYGAME_DAY = "dailyGameDay";
    public static final String SHARED_PREFS_DAILYGAME_INDEX = "dailyGameIndex";

    public static final String JSON_PARAM_SOLVED = "solved";
    public static final String TRUE = "T";
    public static final String FALSE = "F";


    public static final String VAL_WON_TROPHIES = "wonTrophies";


    public static final String INDENTIFICATION_ERROR = "identification_error";
    public static final String SUBSCRIPTION_ERROR = "subscription_error";


    /**
     * The throws clause comes from URLEncoder.encode's charset-name form; every Java platform
     * supports UTF-8, so in practice it is not raised.
     */
    public static String urlAddPerson(Person person, boolean existLocal) throws UnsupportedEncodingException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Only name and firstname are URL-encoded; sex and the optional fields below are appended
        // as their string form, so values with spaces or ampersands would pass unescaped.
        String url = BASE_URL +
                "&service=" + VAL_ADD_PERSON +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                "&existLocal=" + ((existLocal) ? ADD_PERSON_TRUE : ADD_PERSON_FALSE) +
                "&name=" + URLEncoder.encode(person.getName(),UTF8) +
                "&firstname=" + URLEncoder.encode(person.getFirstName(),UTF8) +
                "&sex=" + person.getSex();
        // Optional parameters are appended only when non-null, so a person without a conflict ID
        // or birthdate sends neither key.
        if (person.getConflictId()!=null)
            url = url + "&conflictId=" + person.getConflictId();
        if (person.getBirthdate()!=null)
            url = url + "&birthdate=" + dateFormat.format(person.getBirthdate());
        return url;
    }

    public static String urlUpdatePerson(Person person, boolean inactive) throws UnsupportedEncodingException {

        String url = BASE_URL +
                "&service=" + VAL_UPDATE_PERSON +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                "&app=" + AppManager.getAppManager().getAppSubName() +
                "&lang=" + AppManager.getAppManager().getLang() +
                "&id=" + person.getServerId() +
                "&active=" + ((inactive) ? "I" : "A") +
                "&name=" + URLEncoder.encode(person.getName(),UTF8) +
                "&firstname=" + URLEncoder.encode(person.getFirstName(),UTF8) +
                "&sex=" + person.getSex();

        // Birthdate is optional here too and uses the same year-month-day pattern as urlAddPerson.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (person.getBirthdate()!=null)
            url = url + "&birthdate=" + dateFormat.format(person.getBirthdate());
        return url;
    }

    /**
     * This and the next two builders differ only in the service name; each sends serial number,
     * app sub-name and language.
     */
    public static String urlSynchroPersons(){
        return BASE_URL +
                "&service=" + VAL_SYNCHRO_PERSONS +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                "&app=" + AppManager.getAppManager().getAppSubName() +
                "&lang=" + AppManager.getAppManager().getLang();
    }

    public static String urlSynchroResults(){
        return BASE_URL +
                "&service=" + VAL_SYNCHRO_RESULTS +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                "&app=" + AppManager.getAppManager().getAppSubName() +
                "&lang=" + AppManager.getAppManager().getLang();
    }

    public static String urlUpdateResources(){
        return BASE_URL +
                "&service=" + StimartConnectionConstants.VAL_UPDATE_RESOURCES +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                "&app=" + AppManager.getAppManager().getAppSubName() +
                "&lang=" + AppManager.getAppManager().getLang();
    }

    /**
     * Sends only the serial number, without app sub-name or language.
     */
    public static String urlGetMessagesAndUsers(){
        return BASE_URL + "&service=" + VAL_SYNCHRO_MESSAGES_AND_USERS +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber();
    }

    public static String urlSendMessage() {
        // The service name follows BASE_URL_POST directly with no service key, so that prefix must
        // supply whatever precedes it; the server is asked for JSON output.
        return BASE_URL_POST + StimartConnectionConstants.VAL_ADD_MESSAGE +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&formatOutput=json";
    }

    /**
     * messageId is appended without URL encoding, and type is fixed to the checked state.
     */
    public static String urlUpdateMessage(String messageId) {
        return BASE_URL +
                "&service=" + VAL_UPDATE_MESSAGE +
                "&formatOutput=json" +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                PARAM_MESSAGE_ID + messageId +
                "&type=" + VAL_TYPE_CHECKED;
    }

    public static String urlDownloadPath(String messageId){
        // Same unencoded message ID parameter as urlUpdateMessage, under the image download
        // service.
        return BASE_URL +
                "&service=" + VAL_DOWNLOAD_IMAGE +
                "&serialNumber=" + AppManager.getAppManager().getSerialNumber() +
                PARAM_MESSAGE_ID + messageId ;
    }
}
