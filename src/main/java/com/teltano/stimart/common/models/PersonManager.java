package com.teltano.stimart.common.models;

import android.content.Context;
import android.util.Log;

import com.brimevel.platform.server.Http;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.utils.StimartConnectionConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The profile step of a data synchronization: sends the profiles the server does not know yet,
 * then applies the server's list of profiles. Each method opens and closes the extractor, and
 * blocks on the network: run it off the UI thread.
 */
public class PersonManager {

    private static final String TAG = "PersonManager";

    private static final String DUPLICATE_PERSON = "duplicatePerson";
    private static final String JSON_PARAM_PERSONS = "persons";
    private static final String VAL_INACTIVE = "I";

    private final Extractor extractor;

    public PersonManager(Extractor extractor) {
        this.extractor = extractor;
    }

    /**
     * Sends each local profile without a server id and stores the id the server gives it. For a
     * profile the server already holds under the same names, it stores the server's id as the
     * conflict id, which the next request sends back. A profile whose request fails stays without
     * a server id and is sent again next time.
     */
    public void sendNewPersons(Context context) {
        extractor.open();
        // Only profiles the server does not know yet, including those that hold a conflict id.
        Person[] persons = extractor.getPersons(Extractor.COL_SERVER_ID + " is null");
        for (Person person : persons) {
            try {
                String result = Http.queryServer(StimartConnectionConstants.urlAddPerson(person, true));
                Log.d(TAG, "addPerson " + person + " : " + result);
                JSONObject json = new JSONObject(result);
                String serverId = json.getString(StimartConnectionConstants.JSON_PARAM_SERVER_ID);
                // Instead of an id, the server returns this marker for a profile it already holds.
                // The profile keeps no server id, so it is sent again.
                if (DUPLICATE_PERSON.equals(serverId)) {
                    extractor.setConflictId(person, json.optString(StimartConnectionConstants.JSON_PARAM_CONFLICT_ID, null));
                } else {
                    extractor.setServerId(person, serverId);
                }
            } catch (Exception e) {
                Log.e(TAG, "person not sent : " + person, e);
            }
        }
        extractor.close();
    }

    /**
     * Applies the server's profiles: a known one is updated, an inactive one deleted, a new one
     * added, unless a local profile waits to be sent again as that same profile (its conflict id).
     */
    public void getPersons() {
        // The request is made before the extractor opens, so a failed or unreadable reply leaves
        // the database untouched.
        String result = Http.queryServer(StimartConnectionConstants.urlSynchroPersons());
        Log.d(TAG, "synchroPersons : " + result);
        JSONArray persons;
        try {
            persons = new JSONObject(result).getJSONArray(JSON_PARAM_PERSONS);
        } catch (Exception e) {
            Log.e(TAG, "no persons from the server", e);
            return;
        }
        extractor.open();
        // Filled once before the loop, so profiles inserted during the loop are not in the sets.
        // Profiles without these ids add null.
        Set<String> serverIds = new HashSet<>();
        Set<String> conflictIds = new HashSet<>();
        for (Person local : extractor.getPersons(null)) {
            serverIds.add(local.getServerId());
            conflictIds.add(local.getConflictId());
        }
        for (int i = 0; i < persons.length(); i++) {
            try {
                JSONObject json = persons.getJSONObject(i);
                Person person = new Person(json.optString(StimartConnectionConstants.JSON_PARAM_FIRSTNAME),
                        json.optString(StimartConnectionConstants.JSON_PARAM_NAME), null,
                        json.optString(StimartConnectionConstants.JSON_PARAM_SEX));
                person.setBirthdate(json.optString(StimartConnectionConstants.JSON_PARAM_BIRTHDATE, null));
                // getString throws for a server profile without an id, so only that entry is
                // skipped.
                person.setServerId(json.getString(StimartConnectionConstants.JSON_PARAM_SERVER_ID));
                person.setRole(json.optString(StimartConnectionConstants.JSON_PARAM_ROLE, null));

                // Checked first, so an inactive profile is deleted whether or not it is known
                // locally.
                if (VAL_INACTIVE.equals(json.optString(StimartConnectionConstants.JSON_PARAM_ACTIVE))) {
                    extractor.deletePerson(person);
                } else if (serverIds.contains(person.getServerId())) {
                    extractor.updatePerson(person);
                } else if (!conflictIds.contains(person.getServerId())) {
                    person.setId(extractor.getResidentNumber());
                    extractor.insertPerson(person);
                }
            } catch (JSONException e) {
                Log.e(TAG, "person not read", e);
            }
        }
        extractor.close();
    }
}
