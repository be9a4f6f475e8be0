/*
 * Builds the GET request URLs the app sends to its server. Each method starts from the inherited
 * BASE_URL, appends a service name and the device serial number, and usually adds the app sub-name
 * and language from AppManager. It then adds the record's fields as name=value pairs joined by
 * '&'. Service names stay private, so callers only receive complete URLs. Free-text values go
 * through URLEncoder with UTF-8, while other values are appended as they are.
 */
package com.teltano.esouvenirs.server;

import android.util.Log;

import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.stimart.common.models.Person;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.ConnectionConstants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;

/*
 * All constants specific to this application must be here.
 * All constants common to Estim and Esouvenirs must be into ConnectionConstants
 */

public class EsouvenirsConnectionConstants extends ConnectionConstants{

    private static final String TAG = "EsouvenirsConnectionConstants";

    public static final String YES = "YES";
    public static final String NO = "NO";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String TOKEN = "token";
    public static final String ERROR = "error";
    /**
     * Charset passed to every URLEncoder.encode call here. UTF-8 is a charset every Java platform
     * must support, so the declared UnsupportedEncodingException is not expected in practice.
     */
    public static final String UTF8 = "UTF-8";

    // jsonParams
    public static final String JSON_PARAM_SERVER_ID = "serverId";
    public static final String JSON_PARAM_CONFLICT_ID = "conflictId";

    // synchro values
    public static final String MERGE = "Merge";
    public static final String SPLIT = "Split";

    /**
     * Values sent in the 'service' parameter. VAL_PARAM_RES is public and is also sent as the type
     * of the end-of-synchro request.
     */
    private static final String VAL_END_SYNCHRO_SHEETS = "synchroEnd";
    public static final String VAL_PARAM_RES = "resources";
    private static final String VAL_ZIP_SHEETS = "getResourcesForApp";
    private static final String VAL_SYNCHRO_SHEETS = "getAllSheetsToSynchro";
    private static final String VAL_SYNCHRO_PERSONS = "synchroPersons";
    private static final String VAL_ADD_PERSON = "addPerson";
    private static final String VAL_SYNCHRO_SESSION = "addSession";
    private static final String VAL_SYNCHRO_SESSION_SHEET = "addSessionSheet";

    /**
     * Each prefix carries the leading '&' and trailing '=', so a builder appends the value
     * directly: PARAM_SERVER_ID_PERSON + 42 gives '&personId=42'.
     */
    public static final String PARAM_SERVER_ID_PERSON = "&personId=";
    public static final String PARAM_SERVER_ID_SESSION = "&sessionId=";
    public static final String PARAM_SERVER_ID_SHEET = "&sheetId=";
    public static final String PARAM_LIKE = "&liked=";
    public static final String PARAM_LEGEND = "&legend=";
    public static final String PARAM_QUESTION_1 = "&question1=";
    public static final String PARAM_QUESTION_2 = "&question2=";
    public static final String PARAM_QUESTION_3 = "&question3=";
    public static final String PARAM_RESOURCE_NAME = "&resourceName=";
    public static final String PARAM_RESOURCE_NAME_TH = "&resourceNameTh=";
    public static final String PARAM_RESOURCE_TYPE = "&resourceType=";
    public static final String PARAM_TYPE = "&type=";
    public static final String PARAM_SATISFACTION = "&satisfaction=";


    /**
     * onlyLocal becomes existLocal=true or existLocal=false. Name and first name are URL-encoded,
     * so a value 'A B' is sent as 'A+B'. Sex is appended unencoded.
     */
    public static String urlAddPerson(Person person, boolean onlyLocal) throws UnsupportedEncodingException {
        SimpleDateFormat theSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String theURL = null;

        theURL = BASE_URL
                + "&service=" + VAL_ADD_PERSON
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&existLocal=" + (onlyLocal ? "true" : "false")
                + "&name=" + URLEncoder.encode(person.getName(), UTF8)
                + "&firstname=" + URLEncoder.encode(person.getFirstName(), UTF8)
                + "&sex=" + person.getSex();

        // Birthdate is optional and added only when non-null. It is formatted with the yyyy-MM-dd
        // pattern above, with a four-digit year and zero-padded month and day.
        if (person.getBirthdate() != null) {
            theURL += "&birthdate=" + theSimpleDateFormat.format(person.getBirthdate());

        }

        // Optional as well; the two literals join into '&conflictId=' followed by the id.
        if (person.getConflictId() != null) {
            theURL += "&conflictId" + "=" + person.getConflictId();
        }

        Log.d("theURL ", "theURL : " + theURL);
        return theURL;
    }

    /**
     * The session is tied to the person by the server-side id the caller passes in, not the local
     * person id. Date and type are URL-encoded. Duration and satisfaction are appended as the
     * session returns them.
     */
    public static String urlSendSession(Session session, int personServerId) throws UnsupportedEncodingException {
        return BASE_URL
                + "&service=" + VAL_SYNCHRO_SESSION
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang()
                + PARAM_SERVER_ID_PERSON + personServerId
                + "&date=" + URLEncoder.encode(session.getDate(), UTF8)
                + "&duration=" + session.getTimerSession()
                + PARAM_SATISFACTION + session.getSatisfaction()
                + PARAM_TYPE  + URLEncoder.encode(session.getType(), UTF8);
    }

    /**
     * Carries no record data, only the service name and the device, app and language
     * identification.
     */
    public static String urlSynchroPersons() {
        return BASE_URL
                + "&service=" + VAL_SYNCHRO_PERSONS
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang();
    }

    /**
     * Both server ids come from the caller, which reads them from the local store. Duration is
     * always sent; like and legend are optional.
     */
    public static String urlSendSessionSheet(SessionSheet sessionSheet, int serverIdSession, int serverIdSheet) throws UnsupportedEncodingException {
        String theURL ;

        theURL = BASE_URL
                + "&service=" + VAL_SYNCHRO_SESSION_SHEET
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang()
                + PARAM_SERVER_ID_SESSION + serverIdSession
                + PARAM_SERVER_ID_SHEET + serverIdSheet
                + "&duration=" + sessionSheet.getSessionSheetTimer();

        // like is added only when non-null and is not encoded. legend is added only when non-null
        // and is URL-encoded because it is free text.
        if (sessionSheet.getLike() != null) {
            theURL += PARAM_LIKE + sessionSheet.getLike();
        }

        if (sessionSheet.getLegend() != null) {
            theURL += PARAM_LEGEND + URLEncoder.encode(sessionSheet.getLegend(), UTF8);
        }

        return theURL;
    }

    /**
     * Needs at least three questions in the list, otherwise get(2) throws. Name, date, questions
     * and resource name are URL-encoded as UTF-8.
     */
    public static String urlSendSheet(Sheet sheet) throws UnsupportedEncodingException {

        List<String> listQuestions = sheet.getQuestions();
        // Strips any directory part. For 'images/a/photo.jpg', lastIndexOf('/') is 8, so
        // substring(9) gives 'photo.jpg'. With no '/', the index is -1 and substring(0) keeps the
        // whole name.
        String resourceNameWithoutPath = sheet.getResourceName().substring(sheet.getResourceName().lastIndexOf("/") + 1);

        // Only the first three questions are sent; any further entries in the list are ignored.
        return BASE_URL
                + "&service=" + VAL_SYNCHRO_SESSION_SHEET
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang()
                + PARAM_SERVER_ID_PERSON + sheet.getIdPerson()
                + "&name=" + URLEncoder.encode(sheet.getName(), UTF8)
                + "&date=" + URLEncoder.encode(sheet.getDate(), UTF8)
                + PARAM_QUESTION_1 + URLEncoder.encode(listQuestions.get(0), UTF8)
                + PARAM_QUESTION_2 + URLEncoder.encode(listQuestions.get(1), UTF8)
                + PARAM_QUESTION_3 + URLEncoder.encode(listQuestions.get(2), UTF8)
                + PARAM_RESOURCE_NAME + URLEncoder.encode(resourceNameWithoutPath, UTF8)
                + PARAM_RESOURCE_TYPE + sheet.getResourceType()
                + PARAM_TYPE + sheet.getType();
    }

    /**
     * Same identification parameters as urlSynchroSheets; the two requests differ only by service
     * name.
     */
    public static String urlZipSheets() {

        String theURL = BASE_URL
                + "&service=" + VAL_ZIP_SHEETS
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang();

        Log.d(TAG, "theURL : " + theURL);
        return theURL;
    }

    /**
     * GetSheetsTask queries this URL and reads the sheetsStandard and sheetsPerso arrays from the
     * reply.
     */
    public static String urlSynchroSheets() {

        String theURL = BASE_URL
                + "&service=" + VAL_SYNCHRO_SHEETS
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang();

        Log.d(TAG, "theURL : " + theURL);
        return theURL;
    }

    /**
     * Unlike the other builders, this one adds type=resources through VAL_PARAM_RES.
     */
    public static String urlEndSynchroSheets() {

        String theURL = BASE_URL
                + "&service=" + VAL_END_SYNCHRO_SHEETS
                + "&type=" + VAL_PARAM_RES
                + "&serialNumber=" + AppManager.getAppManager().getSerialNumber()
                + "&app=" + AppManager.getAppManager().getAppSubName()
                + "&lang=" + AppManager.getAppManager().getLang();

        Log.d(TAG, "theURL : " + theURL);
        return theURL;
    }

}
