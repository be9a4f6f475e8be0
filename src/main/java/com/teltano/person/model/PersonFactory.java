package com.teltano.person.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the concrete persons of PersonInfo.
 */
public interface PersonFactory {

    /**
     * Builds a concrete person from json; may throw JSONException when the data cannot be read.
     */
    Person createPerson(JSONObject json) throws JSONException;
}
