/*
 * Holds a player's profile as it is stored locally and exchanged with the server, adding a local
 * id, server id, conflict id, role, sex code and birthdate to the library person's names. The
 * birthdate is kept as a Date: setBirthdate(String) and getBirthdateStrFormatDatabase convert it
 * to and from yyyy-MM-dd text in the US locale, while getBirthdateStr formats it for display with
 * the app's date format. toJSON and toString both write the database form.
 */
package com.teltano.stimart.common.models;

import android.content.Context;

import com.brimevel.platform.AppManager;
import com.teltano.stimart.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A profile of the person table; the birthdate is stored as yyyy-MM-dd text.
 */
public class Person extends com.teltano.person.model.Person {

    /**
     * Shared static holder of one profile; this class only declares it.
     */
    public static Person currentPerson;

    // sex codes stored in the person table and sent to the server
    public static final String sexm = "M";
    public static final String sexf = "F";

    private static final String DATABASE_DATE_FORMAT = "yyyy-MM-dd";

    private int id;
    private String serverId;
    private String conflictId;
    private String role;
    private String sex;
    private Date birthdate;

    public Person() {
    }

    public Person(String firstname, String name, Date birthdate, String sex) {
        this.firstname = firstname;
        this.name = name;
        this.birthdate = birthdate;
        this.sex = sex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getConflictId() {
        return conflictId;
    }

    public void setConflictId(String conflictId) {
        this.conflictId = conflictId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public boolean isMale() {
        return sexm.equals(sex);
    }

    public boolean isFemale() {
        return sexf.equals(sex);
    }

    /**
     * Any sex other than exactly "M" or "F", including null or lower case, gives an empty string.
     */
    public String getSexString(Context context) {
        if (isMale()) {
            return context.getString(R.string.man);
        }
        if (isFemale()) {
            return context.getString(R.string.woman);
        }
        return "";
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * Reads the database text; null or unreadable text leaves no birthdate.
     */
    public void setBirthdate(String birthdate) {
        // Cleared first, so a null argument also removes any earlier birthdate.
        this.birthdate = null;
        if (birthdate != null) {
            try {
                // SimpleDateFormat is lenient by default, so text such as 2020-13-01 rolls over to
                // January 2021 instead of failing, and only text that does not start with the
                // pattern throws.
                this.birthdate = new SimpleDateFormat(DATABASE_DATE_FORMAT, Locale.US).parse(birthdate);
            } catch (ParseException e) {
                this.birthdate = null;
            }
        }
    }

    /**
     * The context is never read, which is why toJSON and toString can pass null.
     */
    public String getBirthdateStrFormatDatabase(Context context) {
        if (birthdate == null) {
            return null;
        }
        return new SimpleDateFormat(DATABASE_DATE_FORMAT, Locale.US).format(birthdate);
    }

    public String getBirthdateStr() {
        if (birthdate == null) {
            return "";
        }
        // The result depends on AppManager's date format and on the device locale, so it is not
        // the form that setBirthdate(String) reads back.
        return new SimpleDateFormat(AppManager.getAppManager().getDateFormat(), Locale.getDefault()).format(birthdate);
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("serverId", serverId);
        json.put("name", name);
        json.put("firstname", firstname);
        // A missing birthdate gives null here, and JSONObject.put with a null value removes the
        // key, so the JSON then has no birthdate entry; the same holds for any other null field.
        json.put("birthdate", getBirthdateStrFormatDatabase(null));
        json.put("sex", sex);
        json.put("role", role);
        json.put("conflictId", conflictId);
        return json;
    }

    @Override
    public String toString() {
        return "Person{id=" + id + ", serverId=" + serverId + ", name=" + name + ", firstname=" + firstname
                + ", birthdate=" + getBirthdateStrFormatDatabase(null) + ", sex=" + sex + ", role=" + role
                + ", conflictId=" + conflictId + "}";
    }
}
