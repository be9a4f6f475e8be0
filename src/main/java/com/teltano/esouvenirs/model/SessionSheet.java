/*
 * Links a session to a sheet, carrying the time spent on it, a like value and a legend; another
 * shape holds only a session id and a date. Setters let a caller build an entry step by step, and
 * a public static slot lets any code share one current entry.
 */
package com.teltano.esouvenirs.model;

public class SessionSheet {

    /**
     * Shared mutable slot with no synchronization; it is null until some caller assigns it, and
     * every reader sees the latest assignment.
     */
    public static SessionSheet currentSessionSheet;
    private int _sessionSheetId;
    private int _sessionId;
    private int _sheetId;
    private String _sessionSheetTimer;
    private String _like;
    private String _legend;
    private String _sessionDate;

    /**
     * Leaves all ids at 0 and all strings null, for callers that fill the entry through the
     * setters.
     */
    public SessionSheet() {
    }

    public SessionSheet(int sessionId, int sheetId, String sessionSheetTimer, String like, String legend) {
        this._sessionId = sessionId;
        this._sheetId = sheetId;
        this._sessionSheetTimer = sessionSheetTimer;
        this._like = like;
        this._legend = legend;
    }

    /**
     * Chains to the five-argument constructor, then adds the row's own id, which otherwise stays
     * 0.
     */
    public SessionSheet(int sessionSheetId, int sessionId, int sheetId, String sessionSheetTimer, String like, String legend) {
        this(sessionId, sheetId, sessionSheetTimer, like, legend);
        this._sessionSheetId = sessionSheetId;
    }

    /**
     * Sets only the session id and date; the sheet id, timer, like and legend keep their defaults
     * of 0 and null.
     */
    public SessionSheet(int sessionId, String sessionSheetDate) {
        this._sessionDate = sessionSheetDate;
        this._sessionId = sessionId;
    }

    public int getSessionSheetId() {
        return _sessionSheetId;
    }

    public String getSessionDate() {
        return _sessionDate;
    }

    public int getSessionId() {
        return _sessionId;
    }

    public int getSheetId() {
        return _sheetId;
    }

    public String getSessionSheetTimer() {
        return _sessionSheetTimer;
    }

    public String getLike() {
        return _like;
    }

    public String getLegend() {
        return _legend;
    }

    public void setLegend(String legend) {
        this._legend = legend;
    }

    public void setLike(String like) {
        this._like = like;
    }

    /**
     * Writes the same field that getSheetId reads, despite the different name.
     */
    public void setIdSheet(int idSheet) {
        this._sheetId = idSheet;
    }

    /**
     * Writes the value that getSessionSheetTimer returns.
     */
    public void setTimer(String timer) {
        this._sessionSheetTimer = timer;
    }

    public void setSessionId(int sessionId) {
        this._sessionId = sessionId;
    }


}
