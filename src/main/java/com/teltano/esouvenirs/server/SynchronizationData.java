/*
 * Uploads records created on the device to the server, persons first and then the sessions, sheets
 * and session-sheet links that refer to them. doSynchro stores a snapshot of persons without a
 * server id in the persons field, has PersonManager send new persons, then calls nextStepSynchro.
 * updateSheetId later reads that snapshot, so doSynchro must run before it. Each upload has the
 * same shape: build a URL, call Http.queryServer, read the integer "resultId" from the JSON reply
 * and store it locally as the record's server id.
 */
package com.teltano.esouvenirs.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.common.models.PersonManager;
import com.teltano.stimart.common.server.Synchronization;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronization of local records to the server: new persons first, then sessions, personal
 * sheets, then session-sheet links, so that each step can look up server ids assigned by the
 * previous one.
 */
public class SynchronizationData extends Synchronization implements
        com.teltano.stimart.common.models.SynchronizationData {
    private static final String TAG = "SynchronizationData";

    /**
     * Persons that had no server id when doSynchro began, still identified by their local ids;
     * null until doSynchro runs.
     */
    private Person[] persons;

    public SynchronizationData(Context context, SharedPreferences sharedPrefs, String synchroType) {
        super(context, sharedPrefs, synchroType);

        // The ExtractorEsouvenirs set here is what the casts of extractor in the private methods
        // rely on.
        setExtractor(new ExtractorEsouvenirs(context));
    }

    @Override
    public void doSynchro(int initialStep) throws Exception {

        if (this.extractor == null) {
            Log.d(TAG, "extractorIsNull");
        }

        // The snapshot is read before PersonManager sends the new persons, so it lists exactly the
        // persons whose sheets updateSheetId must later repoint.
        this.extractor.open();

        // get persons with no serverId
        this.persons = this.extractor.getPersons("serverId is null");

        this.extractor.close();

        PersonManager personManager = new PersonManager(this.extractor);
        personManager.sendNewPersons(context);
        personManager.getPersons();

        // initialStep is not read, so every call runs the whole sequence from the start.
        nextStepSynchro();
    }

    @Override
    public void nextStepSynchro() {
        Log.d(TAG, "Synchronize sessions and sessions sheets");

        // Sessions go first because sendSessionsSheet looks up each session's server id; they do
        // not depend on the sheet steps that follow.
        sendSessions();

        updateSheetId();

        // Personal sheets go once they carry their person's server id, and before the session
        // sheets, which send the sheet's server id.
        sendSheet();
        sendSessionsSheet();
    }

    /**
     * Sends the sessions that have no server id yet and stores the id returned by the server.
     */
    private void sendSessions() {
        extractor.open();

        List<Session> sessionsList = ((ExtractorEsouvenirs) extractor).getSessionsWithoutServerId();
        Log.d(TAG, "SessionsWithoutServerId : " + sessionsList.size());
        for (Session session : sessionsList) {
            // Stays 0 unless the reply yields a "resultId".
            int serverIdSession = 0;
            int serverIdPerson = ((ExtractorEsouvenirs) extractor).getPersonServerIdByPersonId(session.getPersonId());
            Log.d(TAG, "serverIdPerson : " + serverIdPerson);

            try {
                // Only URL building can raise UnsupportedEncodingException here; the session is
                // then skipped and the loop continues with the next one.
                String urlSendSession = EsouvenirsConnectionConstants.urlSendSession(session, serverIdPerson);
                Log.d(TAG, "path : " + urlSendSession);
                String result = Http.queryServer(urlSendSession);
                Log.d(TAG, "serverResponse : " + result);

                try {
                    // A reply that is not JSON or lacks an integer "resultId" raises
                    // JSONException, so the session keeps no server id locally and no exception
                    // leaves the method.
                    JSONObject jsonObject = new JSONObject(result);
                    serverIdSession = jsonObject.getInt("resultId");
                    Log.d(TAG, " answer : " + serverIdSession);
                    ((ExtractorEsouvenirs) extractor).setServerIdToSession(session.getSessionId(), serverIdSession);
                    Log.d(TAG, " setServerIdToSession");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        extractor.close();
    }

    /**
     * Sends each session-sheet link that has no server id, together with the server ids of its
     * session and its sheet, so it has to run after sendSessions and sendSheet have stored those
     * ids.
     */
    private void sendSessionsSheet() {
        Log.d(TAG, "doInBackground()");
        extractor.open();

        List<SessionSheet> sessionsSheetList = ((ExtractorEsouvenirs) extractor).getSessionsSheetWithoutServerId();
        Log.d(TAG, "SessionsSheetWithoutServerId : " + sessionsSheetList.size());

        for (SessionSheet sessionSheet : sessionsSheetList) {
            int serverIdSession = 0;
            int serverIdSheet = 0;
            int serverIdSessionSheet = 0;
            // Both ids are looked up by the link's local session and sheet ids, from records the
            // earlier steps have just updated.
            serverIdSession = ((ExtractorEsouvenirs) extractor).getSessionServerIdBySessionId(sessionSheet.getSessionId());
            Log.d(TAG, "serverIdSession for synchro sessionSheet : " + serverIdSession);
            serverIdSheet = ((ExtractorEsouvenirs) extractor).getSheetServerIdBySheetId(sessionSheet.getSheetId());
            Log.d(TAG, "serverIdSheet for synchro sessionSheet : " + serverIdSheet);

            try {
                String urlSendSessionSheet = EsouvenirsConnectionConstants.urlSendSessionSheet(sessionSheet, serverIdSession, serverIdSheet);
                Log.d(TAG, "path : " + urlSendSessionSheet);
                String result = Http.queryServer(urlSendSessionSheet);
                Log.d(TAG, "serverResponse : " + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // As in sendSessions, a missing or non-integer "resultId" leaves the link
                    // without a server id.
                    serverIdSessionSheet = jsonObject.getInt("resultId");
                    Log.d(TAG, " answer : " + serverIdSessionSheet);
                    ((ExtractorEsouvenirs) extractor).setServerIdToSessionSheet(sessionSheet.getSessionSheetId(), serverIdSessionSheet);
                    Log.d(TAG, " setServerIdToSessionSheet");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        extractor.close();
    }

    /**
     * Repoints the sheets of persons uploaded in this run from the person's local id to the
     * person's server id.
     */
    private void updateSheetId() {
        // Uses its own ExtractorEsouvenirs instance rather than the shared extractor, opened here
        // and closed at the end.
        ExtractorEsouvenirs extractorEsouvenirs = new ExtractorEsouvenirs(context).open();
        // The sheets of every person captured before the upload are read first, by local id, since
        // a rewritten server id may equal another person's local id.
        List<List<Sheet>> sheetsOfPersons = new ArrayList<>();
        for (Person person : persons) {
            // Example of the clash avoided by reading all sheets first: person A has local id 3
            // and gets server id 5, while person B has local id 5; if B's sheets were read after
            // A's were rewritten, the lookup for 5 would also return A's sheets.
            sheetsOfPersons.add(extractorEsouvenirs.getSheetByFrizeAndPerson(person));
        }
        // Then they point at the server id stored for their person since; a person still without
        // one keeps its sheets as they are.
        for (int i = 0; i < persons.length; i++) {
            Person person = persons[i];
            // The snapshot in persons predates the upload, so the server id is re-read from the
            // database by local id.
            person.setServerId(extractorEsouvenirs.getPersonById(person.getId()).getServerId());
            if (person.getServerId() == null) continue;
            for (Sheet sheet : sheetsOfPersons.get(i)) {
                // The server id is stored as a string and parsed here; a person with server id
                // "57" gets all its sheets set to person id 57.
                extractorEsouvenirs.setPersonIdToSheet(sheet.getId(), Integer.parseInt(person.getServerId()));
            }
        }
        extractorEsouvenirs.close();
    }

    /**
     * For each sheet returned by getSheetForServer, uploads its picture first and then the sheet
     * record, and stores the returned "resultId" as the sheet's server id.
     */
    private void sendSheet() {
        extractor.open();

        List<Sheet> sheetsList = ((ExtractorEsouvenirs) extractor).getSheetForServer();

        for (Sheet sheet : sheetsList) {
            String path = sheet.getResourceName();
            // Picture name is the last path segment, so "sheets/a.jpg" gives "a.jpg"; with no
            // slash lastIndexOf gives -1 and the whole name is kept.
            String pictureName = path.substring(path.lastIndexOf("/") + 1);
            File pictureToSend = new File(Constants.SAVE_PATH, sheet.getResourceName());

            BitmapFactory.Options options = new BitmapFactory.Options();
            // decodeFile returns null when the file cannot be decoded; sendPictureToServer then
            // catches the resulting error and returns null.
            Bitmap sheetBitmap = BitmapFactory.decodeFile(pictureToSend.getAbsolutePath(), options);

            // The response is not checked, so the sheet record below is sent whatever the picture
            // upload returned.
            sendPictureToServer(sheetBitmap, pictureName);

            try {
                String urlSendSheet = EsouvenirsConnectionConstants.urlSendSheet(sheet);
                String result = Http.queryServer(urlSendSheet);
                JSONObject jsonObject = new JSONObject(result);
                // A JSONException or UnsupportedEncodingException skips storing the id for this
                // sheet only; the loop moves on.
                int serverIdSheet = jsonObject.getInt("resultId");
                ((ExtractorEsouvenirs) extractor).setServerIdToSheet(sheet.getId(), serverIdSheet);
            } catch (JSONException | UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }

        extractor.close();
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 in memory and posts it as a multipart form to the
     * addPersonPhoto service, with the current person's server id and the device serial number;
     * returns the response body, or null if anything is thrown.
     */
    public String sendPictureToServer(Bitmap photo, String name) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);

            String urlService = ConnectionConstants.BASE_URL + "&service=addPersonPhoto";
            HTTPClient client = new HTTPClient(urlService);

            client.connectForMultipart();
            // The person id comes from Person.currentPerson, not from the sheet being sent.
            client.addFormPart("personId", String.valueOf(Person.currentPerson.getServerId()));
            client.addFormPart("serialNumber", AppManager.getAppManager(context).getSerialNumber());

            client.addFilePart("photo", name, out.toByteArray());
            client.finishMultipart();

            Log.d("SendPicture", "sendPictureToServer: " + urlService);
            Log.d("ResponsePicture", client.getResponse());

            return client.getResponse();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No result step follows this synchronization, so the hook stays empty.
     */
    @Override
    public void doAddResult() {

    }
}
