package com.teltano.person.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's person as the person library sees it: concrete persons come from a PersonFactory.
 */
public abstract class Person {

    protected String name;
    protected String firstname;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    /**
     * Each concrete person gives its own JSON form, and may throw when a value cannot be put.
     */
    public abstract JSONObject toJSON() throws JSONException;
}
