/*
 * Holds one session record, built in one of three shapes: id, date and type; person id, timer,
 * satisfaction and type; or all six values together. Fields a constructor does not receive stay 0
 * or null, and only the type can be changed after construction.
 */
package com.teltano.esouvenirs.model;

public class Session {

    private int _sessionId;
    private int _sessionPersonId;
    private String _sessionDate;
    private String _sessionTimer;
    private String _satisfaction;
    private String _type;

    public Session(int sessionId, String sessionDate, String type) {
        this._sessionId = sessionId;
        this._sessionDate = sessionDate;
        this._type = type;
    }

    /**
     * Leaves the session id at 0 and the date null, so getSessionId and getDate give no real value
     * for objects built this way.
     */
    public Session(int sessionPersonId, String sessionTimer, String satisfaction, String type) {
        this._sessionPersonId = sessionPersonId;
        this._sessionTimer = sessionTimer;
        this._satisfaction=satisfaction;
        this._type=type;
    }

    /**
     * Chains to the three-argument constructor for id, date and type, then fills the three
     * remaining fields, so every getter has a value.
     */
    public Session(int sessionId, int sessionPersonId, String sessionDate, String sessionTimer, String satisfaction, String type) {
        this(sessionId, sessionDate, type);
        this._sessionPersonId = sessionPersonId;
        this._sessionTimer = sessionTimer;
        this._satisfaction = satisfaction;
    }


    public String getType() {
        return _type;
    }

    public void setType(String type) {
        this._type = type;
    }

    public int getSessionId() {
        return _sessionId;
    }

    public int getPersonId() {
        return _sessionPersonId;
    }

    public String getDate() {
        return _sessionDate;
    }

    public String getTimerSession() {
        return _sessionTimer;
    }

    public String getSatisfaction() {
        return _satisfaction;
    }
}
