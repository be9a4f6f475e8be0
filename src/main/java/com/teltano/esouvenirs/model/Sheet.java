/*
 * Models one sheet: name, category, date, up to three questions and hints, a media resource and
 * its thumbnail, plus like and legend values. An instance comes from positional arguments, from a
 * JSON object, or from an Android Parcel whose read order mirrors writeToParcel field by field.
 * The raw resource type string is kept as is and mapped to the Type enum on demand, either in full
 * or reduced to video, audio or image. A public static slot holds a shared current sheet.
 */
package com.teltano.esouvenirs.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Sheet implements Parcelable {

    /**
     * La fiche courante.
     */
    public static Sheet currentSheet;


    /**
     * Values produced from the stored resource type string; the full mapping can return any of the
     * eight, while the simple mapping returns only VIDEO, AUDIO or IMAGE.
     */
    public enum Type {
        VIDEO,
        AUDIO,
        IMAGE,
        IMAGE_V,
        IMAGE_V_B,
        IMAGE_H,
        IMAGE_H_B,
        IMAGE_S
    }

    /**
     * Local id, distinct from the server id; the JSON constructor never sets it, so it stays 0
     * there until setId is called.
     */
    private int _id;
    private int _serverId;
    private String _name;
    private String _category;
    private String _date;
    private String _action;
    private List<String> _questions;
    private List<String> _hints;
    private String _resourceName;
    private String _resourceNameTh;
    private String _resourceType;
    private String _type;
    private String _description;
    private String _like;
    private String _legend;
    private int _idPerson;
    /**
     * Not written to the parcel, so it reads back as false after a parcel round trip.
     */
    private boolean _selected;

    public Sheet() {
    }

    // Constructor
    public Sheet(int id, int serverId, String name, String category, String date, List<String> questions, List<String> hints, String resName, String resNameTh, String resType, String type, String description) {
        this._id = id;
        this._serverId = serverId;
        this._name = name;
        this._category = category;
        this._date = date;
        this._questions = questions;
        this._hints = hints;
        this._resourceName = resName;
        this._resourceNameTh = resNameTh;
        this._resourceType = resType;
        this._type = type;
        this._description = description;

    }

    /**
     * Same as the twelve-argument constructor, plus the like value.
     */
    public Sheet(int id, int serverId, String name, String category, String date, List<String> questions, List<String> hints, String resName, String resNameTh, String resType, String type, String description, String like) {
        this(id, serverId, name, category, date, questions, hints, resName, resNameTh, resType, type, description);
        this._like = like;
    }


    /**
     * Reads every key with opt methods, so a missing key gives an empty string or 0 instead of
     * throwing. Because optString returns an empty string for an absent key, the questions and
     * hints lists each end up with three entries, some possibly empty.
     */
    public Sheet(JSONObject js) throws JSONException {
        _questions = new ArrayList<String>();
        _hints = new ArrayList<String>();
        this._serverId = js.optInt("serverId");
        this._name = js.optString("name");
        this._category = js.optString("category");
        // Pad partial dates (year only or year-month) to a full date
        String date = js.optString("date");
        // Example: "1998" becomes "1998-00-00", "1998-05" becomes "1998-05-00"; any other length,
        // including an empty string, is kept unchanged.
        if (date.length() == 4) {
            date = date + "-00-00";
        } else if (date.length() == 7) {
            date = date + "-00";
        }
        this._date = date;

        String question1 = js.optString("question1");
        if (question1 != null) {
            // Replaces the space before a question mark with an HTML non-breaking space, so
            // rendered text keeps the mark on the word's line; "Who is it ?" becomes "Who is
            // it&nbsp;?".
            _questions.add(question1.replace(" ?", "&nbsp;?"));
        }

        String question2 = js.optString("question2");
        if (question2 != null) {
            _questions.add(question2.replace(" ?", "&nbsp;?"));
        }

        String question3 = js.optString("question3");
        if (question3 != null) {
            question3 = question3.replace(" ?", "&nbsp;?");
            // Writes the converted third question to the debug log.
            Log.d("robin", question3);
            _questions.add(question3);
        }

        String hint1 = js.optString("hint1");
        if (hint1 != null) {
            this._hints.add(hint1);
        }

        String hint2 = js.optString("hint2");
        if (hint2 != null) {
            this._hints.add(hint2);
        }

        String hint3 = js.optString("hint3");
        if (hint3 != null) {
            this._hints.add(hint3);
        }

        this._resourceName = js.optString("resourceName");
        this._resourceNameTh = js.optString("resourceNameTh");
        this._resourceType = js.optString("resourceType");
        String action = js.optString("action");
        if (action != null) {
            this._action = action;
        }

        // Sheet type, kept separate from the resource type read above.
        this._type = js.optString("type");
        Log.d("json.optString(type)", js.optString("type"));
        this._description = js.optString("description");
        // optInt returns 0 when the key is missing or not numeric, so the person id is 0 in that
        // case.
        Integer idPerson = js.optInt("personId");
        if (idPerson != null) {
            this._idPerson = idPerson;
        }
    }

    // Getters
    public int getId() {
        return _id;
    }

    public int getServerId() {
        return _serverId;
    }

    public String getName() {
        return _name;
    }

    public String getCategory() {
        return _category;
    }

    public String getDate() {
        return _date;
    }

    public String getDescription() {
        return _description;
    }

    public String getLike() {
        return _like;
    }

    public String getLegend() {
        return _legend;
    }

    public List<String> getQuestions() {
        return _questions;
    }

    public List<String> getHints() {
        return _hints;
    }

    public String getResourceName() {
        return _resourceName;
    }

    public String getResourceNameTh() {
        return _resourceNameTh;
    }

    /**
     * Raw resource type string as received, the same value written to the parcel.
     */
    public String getResourceTypeToBD() {
        return _resourceType;
    }

    /**
     * Compares case-insensitively against the known codes, so "IMG_V_B" gives IMAGE_V_B; a null
     * field or an unmatched code such as "gif" gives null.
     */
    public Type getResourceType() {
        if (this._resourceType != null) {
            if (this._resourceType.equalsIgnoreCase("video")) {
                return Type.VIDEO;
            } else if (this._resourceType.equalsIgnoreCase("audio")) {
                return Type.AUDIO;
            } else if (this._resourceType.equalsIgnoreCase("img")) {
                return Type.IMAGE;
            } else if (this._resourceType.equalsIgnoreCase("img_h")) {
                return Type.IMAGE_H;
            } else if (this._resourceType.equalsIgnoreCase("img_h_b")) {
                return Type.IMAGE_H_B;
            } else if (this._resourceType.equalsIgnoreCase("img_v")) {
                return Type.IMAGE_V;
            } else if (this._resourceType.equalsIgnoreCase("img_v_b")) {
                return Type.IMAGE_V_B;
            } else if (this._resourceType.equalsIgnoreCase("img_s")) {
                return Type.IMAGE_S;
            }
        }
        return null;
    }

    /**
     * Any non-null value other than video or audio, including an empty or unknown one, maps to
     * IMAGE; only a null field gives null.
     */
    public Type getResourceTypeSimple() {
        if (this._resourceType != null) {
            if (this._resourceType.equalsIgnoreCase("video")) {
                return Type.VIDEO;
            } else if (this._resourceType.equalsIgnoreCase("audio")) {
                return Type.AUDIO;
            } else {
                return Type.IMAGE;
            }
        }
        return null;
    }

    public String getAction() {
        return _action;
    }

    public String getType() {
        return _type;
    }

    public int getIdPerson() {
        return _idPerson;
    }

    /**
     * Returns the same flag as isSelected.
     */
    public boolean getSelected() {
        return _selected;
    }


    // Setters
    public void setId(int _id) {
        this._id = _id;
    }

    public void setServerId(int _serverId) {
        this._serverId = _serverId;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public void setCategory(String _category) {
        this._category = _category;
    }

    public void setDate(String _date) {
        this._date = _date;
    }


    public void setIdPerson(int _idPerson) {
        this._idPerson = _idPerson;
    }

    public void setQuestions(List<String> _questions) {
        this._questions = _questions;
    }

    public void setHints(List<String> _hints) {
        this._hints = _hints;
    }


    public void setSelected(boolean _selected) {
        this._selected = _selected;
    }

    public void setDescription(String _description) {
        this._description = _description;
    }

    public boolean isSelected() {
        return this._selected;
    }


    // Parcelable
    public Sheet(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value. Fresh lists are created because readStringList fills the
     * list it is given.
     */
    public void readFromParcel(Parcel in) {
        _questions = new ArrayList<String>();
        _hints = new ArrayList<String>();
        _id = in.readInt();
        _serverId = in.readInt();
        _name = in.readString();
        _category = in.readString();
        _date = in.readString();
        in.readStringList(_questions);
        in.readStringList(_hints);
        _resourceName = in.readString();
        _resourceNameTh = in.readString();
        _resourceType = in.readString();
        _type = in.readString();
        _description = in.readString();
        _action = in.readString();
        _idPerson = in.readInt();
        _like = in.readString();
        _legend = in.readString();
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(_id);
        out.writeInt(_serverId);
        out.writeString(_name);
        out.writeString(_category);
        out.writeString(_date);
        out.writeStringList(_questions);
        out.writeStringList(_hints);
        out.writeString(_resourceName);
        out.writeString(_resourceNameTh);
        out.writeString(_resourceType);
        out.writeString(_type);
        out.writeString(_description);
        out.writeString(_action);
        out.writeInt(_idPerson);
        out.writeString(_like);
        out.writeString(_legend);
    }

    /**
     * Lets Android rebuild sheets from a parcel through the Parcel constructor and allocate typed
     * arrays of them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Sheet createFromParcel(Parcel source) {
            return new Sheet(source);
        }

        @Override
        public Sheet[] newArray(int size) {
            return new Sheet[size];
        }
    };
}
