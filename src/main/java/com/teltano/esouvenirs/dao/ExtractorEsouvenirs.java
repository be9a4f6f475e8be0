/*
 * Stores and reads sheets, sessions and the session-sheet rows that link them in a SQLite
 * database, on top of Extractor, which supplies the person table, its column names and the db and
 * dbHelper fields used here. Every query and write goes through db, which open() takes from the
 * helper's writable database; close() releases both. A sheet has a local autoincrement id and a
 * serverId, and serverId 0 marks a sheet that getSheetForServer still has to send. Sessions and
 * session sheets mark unsent rows with a NULL serverId, which the setServerIdTo* methods later
 * fill. The statistics methods join sessionSheet, session and person on Person.currentPerson's
 * local id, then turn per-group counts into percentages or top-three lists.
 */
package com.teltano.esouvenirs.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltano.esouvenirs.model.Category;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Data-access class for the souvenir tables. The db and dbHelper fields, TABLE_PERSON and the
 * person column constants such as COLUMN_ID, COLUMN_NAME and COLUMN_SERVERID are inherited.
 * Private static cursorTo* helpers turn the current cursor row into model objects for the public
 * queries.
 */
public class ExtractorEsouvenirs extends Extractor {

	private static final String TAG = "ExtractorEsouvenirs"; 

	// Table Session
    public static final String TABLE_SESSION = "session"; 
    /**
     * Several tables reuse the same column strings ("id", "serverId", "timer", "type", "date"), so
     * one constant can correctly name a column of another table.
     */
    public static final String COLUMN_ID_SESSION = "id"; 
    /**
     * Stays NULL from insertSession until setServerIdToSession writes it, which is how
     * getSessionsWithoutServerId finds rows still to send.
     */
    public static final String COLUMN_SERVER_ID_SESSION = "serverId"; // id côté serveur si synchronisation
    /**
     * The statistics and getSessionsForCurrentPerson queries compare this with
     * Person.currentPerson.getId(), so it holds the local person id.
     */
    public static final String COLUMN_ID_PERSON_SESSION = "personId"; // FK
    /**
     * insertSession fills it with the insertion time as "yyyy-MM-dd HH:mm" text, whatever the
     * declared column type.
     */
    public static final String COLUMN_DATE_SESSION = "date"; // Timestamp
    public static final String COLUMN_TIMER_SESSION = "timer"; // Durée Session
    public static final String COLUMN_SATISFACTION = "satisfaction"; // Satisfaction
    public static final String COLUMN_TYPE_SESSION = "type"; // Type
    
 	// Table SessionSheet
    public static final String TABLE_SESSION_SHEET = "sessionSheet"; 
    public static final String COLUMN_ID_SESSION_SHEET = "id"; 
    public static final String COLUMN_SERVER_ID_SESSION_SHEET = "serverId"; // id côté serveur si synchronisation
    /**
     * Joined to session.id in getSheetsByTaste and in every statistics query.
     */
    public static final String COLUMN_ID_OF_SESSION = "sessionId";
    /**
     * Joined to sheet.id; getNameSheetByIdSheet resolves it back to a Sheet for the top lists.
     */
    public static final String COLUMN_ID_OF_SHEET = "sheetId";
    public static final String COLUMN_TIMER_SESSION_SHEET = "timer";
    /**
     * Stored as text: the statistics queries count a row as liked only when it equals the string
     * "true", and getSheetsByTaste matches it against its argument.
     */
    public static final String COLUMN_LIKE = "like";
    /**
     * getLastSessionSheetLegend returns the newest non-empty value of this column for a sheet.
     */
    public static final String COLUMN_LEGEND = "legend";

    
    // Table Sheet
    public static final String TABLE_SHEET = "sheet"; 
    public static final String COLUMN_ID_SHEET = "id"; 
    public static final String COLUMN_NAMESHEET = "name"; 
    /**
     * Category queries compare this with a start and end bound and sort by it, and the decade
     * statistics group on its first three characters.
     */
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_RESOURCENAME = "resourceName";
    public static final String COLUMN_RESOURCENAME_TH = "resourceNameTh";
    public static final String COLUMN_RESOURCETYPE = "resourceType";
    /**
     * insertSheet stores it only for sheets with a non-zero serverId and writes NULL otherwise.
     */
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_QUESTION1 = "question1";
    public static final String COLUMN_QUESTION2 = "question2";
    public static final String COLUMN_QUESTION3 = "question3";
    public static final String COLUMN_HINT1 = "hint1";
    public static final String COLUMN_HINT2 = "hint2";
    public static final String COLUMN_HINT3 = "hint3";
    /**
     * The filters use 'P' for sheets tied to a person through idPerson and 'S' for sheets listed
     * for everyone.
     */
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DESCRIPTION = "description";
    /**
     * getSheetByFrizeAndPerson compares this with the person's server id when one is set, else
     * with the local id.
     */
    public static final String COLUMN_ID_PERSON = "idPerson";
    public static final String COLUMN_ACTION = "action";

    // Creation Tables
    static final String TABLE_SESSION_CREATE = "CREATE TABLE "+ TABLE_SESSION +
    		"("+COLUMN_ID_SESSION+" integer primary key autoincrement, "+
    		COLUMN_SERVER_ID_SESSION+" integer, "+
    		COLUMN_ID_PERSON_SESSION+" integer, "+
    		COLUMN_DATE_SESSION + " date , "+
    		COLUMN_TIMER_SESSION + " text not null, "+
    		COLUMN_SATISFACTION + " text not null, "+
    		COLUMN_TYPE_SESSION + " text "+
    		"); ";
    /**
     * Every column except the key is nullable; serverId stays NULL until setServerIdToSessionSheet
     * runs.
     */
    static final String TABLE_SESSION_SHEET_CREATE = "CREATE TABLE "+ TABLE_SESSION_SHEET +
    		"("+COLUMN_ID_SESSION_SHEET+" integer primary key autoincrement, "+
    		COLUMN_SERVER_ID_SESSION_SHEET+" integer, "+
    		COLUMN_ID_OF_SESSION+" integer, "+
    		COLUMN_ID_OF_SHEET + " integer, "+
    		COLUMN_TIMER_SESSION_SHEET + " text, "+
    		COLUMN_LIKE + " text , " +
    		COLUMN_LEGEND + " text "+
    		"); ";
    /**
     * The serverId column is named by the literal "serverId" here and in every sheet query, not by
     * a constant. The date column has no declared type, and the question, hint and resource
     * columns reject NULL.
     */
    static final String TABLE_SHEET_CREATE = "CREATE TABLE "+ TABLE_SHEET +
    		"("+COLUMN_ID_SHEET+" integer primary key autoincrement, "+
    		"serverId integer, "+
    		COLUMN_ID_PERSON + " integer, " +
    		COLUMN_NAMESHEET + " text not null, "+
    		COLUMN_CATEGORY + " text, "+
    		COLUMN_DATE + ","+
    		COLUMN_QUESTION1 + " text not null, "+
    		COLUMN_QUESTION2 + " text not null, "+
    		COLUMN_QUESTION3 + " text not null, "+
    		COLUMN_HINT1 + " text not null, "+
    		COLUMN_HINT2 + " text not null, "+
    		COLUMN_HINT3 + " text not null, "+
    		COLUMN_RESOURCENAME + " text not null, "+
    		COLUMN_RESOURCENAME_TH + " text not null, "+
    		COLUMN_RESOURCETYPE + " text not null, "+
    		COLUMN_ACTION + " text, " +
    		COLUMN_TYPE + " text, "+
    		COLUMN_DESCRIPTION + " text "+
    		"); ";
    
    /**
     * Projection for getAllPersonPseudo.
     */
    private static String[] nameFirstNamePersons={Extractor.COLUMN_NAME,Extractor.COLUMN_FIRSTNAME};
    /**
     * Projection for getIdCurrentPerson and getIds.
     */
    private static String[] personIdColumns={Extractor.COLUMN_ID};
    /**
     * Projection for getLastSessionId.
     */
    private static String[] sessionIdColumns={COLUMN_ID_SESSION};
    /**
     * Names the session serverId column but insertSheet uses it on the sheet table; that works
     * because both columns are called "serverId".
     */
    private static String[] serverIdColumns={COLUMN_SERVER_ID_SESSION};
    
    /**
     * Kept so open() can build a new DatabaseHelper when dbHelper is null.
     */
    Context context;
	/**
	 * Builds the helper but does not itself open a database; open() does that.
	 */
	public ExtractorEsouvenirs(Context context) {
		super(context);
		this.context = context;
		Log.d(TAG,"CONSTRUCTOR");
		dbHelper = new DatabaseHelper(context);
		
	}

	
	/**
	 * getWritableDatabase creates or upgrades the file through the helper when needed. Returning
	 * this lets a caller write new ExtractorEsouvenirs(ctx).open() in one expression.
	 */
	@Override
	public ExtractorEsouvenirs open(){
		if (dbHelper==null){
			dbHelper = new DatabaseHelper(context);
		}
		db = dbHelper.getWritableDatabase();
		return this;
	}
		
	/**
	 * Neither field is cleared, so a later open() reuses the same helper and asks it for a fresh
	 * database.
	 */
	@Override
	public void close(){
		if (db!=null){
			db.close();
		}
		if(dbHelper!=null){
			dbHelper.close();
		}
	}

	/**
	 * Exposes the handle set by open() so callers can run their own statements on the same
	 * connection.
	 */
	@Override
	public SQLiteDatabase getBDD(){
		return db;
	}
	
	
	/**
	 * Inserts only when no sheet row has this serverId, or when the serverId is 0. A server sheet
	 * is therefore stored once: a second call with serverId 42 finds the first row and writes
	 * nothing, and does not update it. Several local sheets, all with serverId 0, can coexist.
	 */
	public void insertSheet(Sheet sheet) {
		Log.d(TAG,"insertSheet");

		Cursor cursor = db.query(TABLE_SHEET, serverIdColumns ,"serverId=" + sheet.getServerId() ,
							null, null, null, null);
		// The query runs even for serverId 0, but the second test lets those inserts through
		// regardless of the count.
		if(cursor.getCount()==0 || sheet.getServerId()==0){

			ContentValues values = new ContentValues();
			values.put("serverId", sheet.getServerId());
			values.put(COLUMN_ID_PERSON, sheet.getIdPerson());
			values.put(COLUMN_NAMESHEET, sheet.getName());
			// Local sheets get a NULL category, so the category-name branch of getSheetsByCategory
			// does not return them.
			if(sheet.getServerId()!=0)
				values.put(COLUMN_CATEGORY, sheet.getCategory());
			else
				values.putNull(COLUMN_CATEGORY);
			values.put(COLUMN_DATE, sheet.getDate());
			// The question and hint lists must hold at least three entries, else get throws
			// IndexOutOfBoundsException before anything is written.
			values.put(COLUMN_QUESTION1, sheet.getQuestions().get(0));
			values.put(COLUMN_QUESTION2, sheet.getQuestions().get(1));
			values.put(COLUMN_QUESTION3, sheet.getQuestions().get(2));
			values.put(COLUMN_HINT1, sheet.getHints().get(0));
			values.put(COLUMN_HINT2, sheet.getHints().get(1));
			values.put(COLUMN_HINT3, sheet.getHints().get(2));
			values.put(COLUMN_RESOURCENAME, sheet.getResourceName());
			values.put(COLUMN_RESOURCENAME_TH, sheet.getResourceNameTh());
			values.put(COLUMN_RESOURCETYPE, sheet.getResourceTypeToBD());
			values.put(COLUMN_ACTION, sheet.getAction());
			values.put(COLUMN_TYPE, sheet.getType());
			values.put(COLUMN_DESCRIPTION, sheet.getDescription());

			// The local id comes from the autoincrement key; the insert result is not checked.
			db.insert(TABLE_SHEET, null, values);

		}
		// Closed on both paths, whether or not a row was inserted.
		cursor.close();
	}
	/**
	 * Deletes by serverId from a comma-separated list. For "12, 7,30" the ids become "12", "7" and
	 * "30", the placeholders "?,?,?" and the statement "delete from sheet where serverId
	 * in(?,?,?)".
	 */
	public void deleteSheetByListId(String listSheetName){
        String[] ids = listSheetName.split(",");
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            // Trimming makes " 7" bind as "7"; the values are passed as bound arguments rather
            // than pasted into the SQL.
            ids[i] = ids[i].trim();
        }
        String request = "delete from " + TABLE_SHEET + " where " +
                "serverId in(" +
                placeholders + ")";

        Log.d(TAG, request);
		db.execSQL(request, ids);

	}
	/**
	 * The stored date is the moment of insertion, not a value taken from the Session, and serverId
	 * is left NULL. Minute precision means two sessions in the same minute get the same date text.
	 */
	public void insertSession(Session session) {
		
		// Génération du timestamp
		Date date = new Date();
		// Locale.US keeps the digits and separators of the pattern the same whatever the device
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		String formattedDate = sdf.format(date);
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID_PERSON_SESSION, session.getPersonId());
		values.put(COLUMN_DATE_SESSION, formattedDate);
		values.put(COLUMN_TIMER_SESSION, session.getTimerSession());
		values.put(COLUMN_SATISFACTION, session.getSatisfaction());
		values.put(COLUMN_TYPE_SESSION, session.getType());
		
		// The new row gets the next autoincrement id, which getLastSessionId can read back.
		db.insert(TABLE_SESSION, null, values);
	}
	
	/**
	 * Writes the link between a session and a sheet with its timer, like value and legend;
	 * serverId stays NULL for getSessionsSheetWithoutServerId.
	 */
	public void insertSessionSheet(SessionSheet sessionSheet) {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_ID_OF_SESSION, sessionSheet.getSessionId());
		values.put(COLUMN_ID_OF_SHEET, sessionSheet.getSheetId());
		values.put(COLUMN_TIMER_SESSION_SHEET, sessionSheet.getSessionSheetTimer());
		values.put(COLUMN_LIKE, sessionSheet.getLike());
		values.put(COLUMN_LEGEND, sessionSheet.getLegend());
		
		db.insert(TABLE_SESSION_SHEET, null, values);
	}
	
	/**
	 * Writes every sheet column except type and description, which keep their stored values. The
	 * same three-entry rule on questions and hints applies as in insertSheet.
	 */
	public void updateSheet(Sheet sheet) {
		Log.d(TAG,"updateSheet");
		ContentValues values = new ContentValues();
		values.put("serverId", sheet.getServerId());
		values.put(COLUMN_NAMESHEET, sheet.getName());
		values.put(COLUMN_CATEGORY, sheet.getCategory());
		values.put(COLUMN_DATE, sheet.getDate());
		values.put(COLUMN_QUESTION1, sheet.getQuestions().get(0));
		values.put(COLUMN_QUESTION2, sheet.getQuestions().get(1));
		values.put(COLUMN_QUESTION3, sheet.getQuestions().get(2));
		values.put(COLUMN_HINT1, sheet.getHints().get(0));
		values.put(COLUMN_HINT2, sheet.getHints().get(1));
		values.put(COLUMN_HINT3, sheet.getHints().get(2));
		values.put(COLUMN_RESOURCENAME, sheet.getResourceName());
		values.put(COLUMN_RESOURCENAME_TH, sheet.getResourceNameTh());
		values.put(COLUMN_RESOURCETYPE, sheet.getResourceTypeToBD());
		values.put(COLUMN_ACTION, sheet.getAction());
		values.put(COLUMN_ID_PERSON, sheet.getIdPerson());

		// The row is matched by its current serverId, and the same serverId is written back. This
		// overload cannot change a sheet's serverId. A sheet not yet on the server (serverId 0,
		// shared by every such sheet) is matched by its local id.
		db.update(TABLE_SHEET, values, sheet.getServerId() == 0 ? "( id = " + sheet.getId() + " )"
				: "( serverId = " + sheet.getServerId() + " )",null);

	}
	
	/**
	 * Updates by local id only the name, date, both resource names and the three questions;
	 * category, hints, serverId and idPerson are left as they are. The list must hold at least
	 * three entries.
	 */
	public void updateSheet(int id, String name, String date,	String resourceName, String resourceNameTh, List<String> questions) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAMESHEET, name);
		values.put(COLUMN_DATE, date);
		values.put(COLUMN_RESOURCENAME, resourceName);
		values.put(COLUMN_RESOURCENAME_TH, resourceNameTh);
		values.put(COLUMN_QUESTION1, questions.get(0));
		values.put(COLUMN_QUESTION2, questions.get(1));
		values.put(COLUMN_QUESTION3, questions.get(2));
		db.update(TABLE_SHEET, values, "( id = " + id + " )",null);
	}
	
	/**
	 * Matched by the session-sheet's local row id; its session and sheet ids are not rewritten.
	 */
	public void updateSessionSheet(SessionSheet sessionSheet) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TIMER_SESSION_SHEET, sessionSheet.getSessionSheetTimer());
		values.put(COLUMN_LIKE, sessionSheet.getLike());
		values.put(COLUMN_LEGEND, sessionSheet.getLegend());

		db.update(TABLE_SESSION_SHEET, values, "( id = " + sessionSheet.getSessionSheetId() + " )",null);
		
	}
	
	// Retourne la liste des personnes, un peu à la mimine
	public List<String> getAllPersonPseudo() {
		
		// Each entry is the name, a space and the first name, so a row with name A and first name
		// B gives "A B". An empty table leaves isAfterLast true at once and returns an empty list.
		List<String> namePerson = new ArrayList<String>();
		
		// Requete de la table
		Cursor cursor = db.query(TABLE_PERSON, nameFirstNamePersons ,null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String person = cursorToPersonPseudo(cursor);
			namePerson.add(person);
			cursor.moveToNext();
		}
		// fermer le curseur
		cursor.close();
		return namePerson;
	}
	
	/**
	 * Returns null on an empty cursor and reads the current row otherwise, moving to the first row
	 * only when the cursor is still before it.
	 */
	private static String cursorToPersonPseudo(Cursor cursor) {
        if (cursor.getCount() == 0)
                return null;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        return cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_NAME)) + " "
        		+ cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_FIRSTNAME));
}
	
	/**
	 * Both values are bound as parameters and must match exactly. With several matches the loop
	 * keeps the id of the last row, and with none it returns 0. String.valueOf turns a null
	 * argument into the text "null".
	 */
	public int getIdCurrentPerson(String name,String firstname){
		int id =0;
		// Requete de la table
		Cursor cursor = db.query(TABLE_PERSON, personIdColumns ,"( "+Extractor.COLUMN_NAME+" = ? and "+ Extractor.COLUMN_FIRSTNAME+ " = ? )",
				new String[]{String.valueOf(name), String.valueOf(firstname)}, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			id = cursorToPersonId(cursor);
			cursor.moveToNext();
		}
		// fermer le curseur
		cursor.close();
		return id;
	}
	
	/**
	 * Returns 0 rather than null for an empty cursor, matching getIdCurrentPerson's default.
	 */
	private static int cursorToPersonId(Cursor cursor) {
        if (cursor.getCount() == 0)
                return 0;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        return cursor.getInt(cursor.getColumnIndex(Extractor.COLUMN_ID));
	}
	
	/**
	 * Returns the last matching row as a Person, or null when no row has this id.
	 */
	@Override
	public Person getPersonById(long id){
		Cursor cursor = db.query(TABLE_PERSON, null ,"( "+Extractor.COLUMN_ID+" = "+ id +" )", null, null, null, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		Person person = null;
		while (!cursor.isAfterLast()) {
			person = cursorToPerson(cursor);
			cursor.moveToNext();
		}
		// fermer le curseur
		cursor.close();
		return person;
	}
	
	/**
	 * Returns the whole Sheet with this local id, not just its name, or null when none exists; the
	 * top-three lists use it to turn a sheetId into a map key.
	 */
	public Sheet getNameSheetByIdSheet(int idSheet) {

		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( "+ COLUMN_ID_SHEET+" = "+ idSheet +" )", null, null, null, null);
		cursor.moveToFirst();
		Sheet sheet = null;
		while (!cursor.isAfterLast()) {
			sheet = cursorToSheet(cursor);
			cursor.moveToNext();
		}

		// fermer le curseur
		cursor.close();
		return sheet;
	}

	/**
	 * Reads id, serverId as text, name, first name, sex and birthdate, so the cursor must carry
	 * all of them; callers query with a null projection. An empty cursor gives null.
	 */
	private static Person cursorToPerson(Cursor cursor) {
        if (cursor.getCount() == 0)
                return null;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        Person person = new Person();
        person.setId(cursor.getInt(cursor.getColumnIndex(Extractor.COLUMN_ID)));
        person.setServerId(cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_SERVERID)));
        person.setName(cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_NAME)));
        person.setFirstname(cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_FIRSTNAME)));
        person.setSex(cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_SEX)));
        person.setBirthdate(cursor.getString(cursor.getColumnIndex(Extractor.COLUMN_BIRTHDATE)));

        return person;
}
	
	/**
	 * The array is sized from the count and filled as moveToNext walks from before the first row.
	 * There is no ORDER BY, so the order is the one SQLite returns.
	 */
	@Override
	public int[] getIds(){
		Cursor cursor = db.query(TABLE_PERSON, personIdColumns ,null, null, null, null, null);
		int[] ids=new int[cursor.getCount()];
		int index=0;
		while(cursor.moveToNext()){
			 ids[index]=cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			 index++;
		}
		cursor.close();
		return ids;
	}

	/**
	 * Walks every session row and keeps the id of the final row the query yields; an empty table
	 * gives 0.
	 */
	public int getLastSessionId(){
		Cursor cursor = db.query(TABLE_SESSION, sessionIdColumns ,null, null, null, null, null);
		int id=0;
		while(cursor.moveToNext()){
        	id= cursor.getInt(cursor.getColumnIndex(COLUMN_ID_SESSION));
        }
		cursor.close();
		return id;
	}
	
	
	/**
	 * With no category name, selects sheets whose date lies in the half-open range from start up
	 * to, but not including, end, with both bounds bound as text. With a name, selects by exact
	 * category. Both branches keep 'S' sheets plus 'P' sheets with a NULL idPerson, ordered by
	 * date ascending.
	 */
	public List<Sheet> getSheetsByCategory(Category category) {
		
		List<Sheet> sheets = new ArrayList<Sheet>();
		Cursor cursor;
		
		if(category.getName()==null)
			cursor = db.query(TABLE_SHEET, null ,
					"( "+ COLUMN_DATE+" >= ?"
					+" and "+ COLUMN_DATE+" < ?"
					+" and ("+ COLUMN_TYPE+" = 'S' or ("+ COLUMN_TYPE+" = 'P' and "
					+ COLUMN_ID_PERSON+ " is null )"
					+ "))",
					new String[]{String.valueOf(category.getStart()), String.valueOf(category.getEnd())},
					null, null, COLUMN_DATE+" ASC");
		else
			cursor = db.query(TABLE_SHEET, null ,
				"( "+ COLUMN_CATEGORY+" = ? and ("+ COLUMN_TYPE+" = 'S' or ("+ COLUMN_TYPE+" = 'P' and "
			+ COLUMN_ID_PERSON+ " is null )"
			+ "))",
			new String[]{category.getName()}, null, null, COLUMN_DATE+" ASC");
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		// This log text is built apart from the executed filter, and it dereferences
		// Person.currentPerson, so that must be set even when only the date branch runs.
		Log.d(TAG,"( "+ COLUMN_CATEGORY+" = '"+ category.getName() +"' and ("+ COLUMN_TYPE+" = 'S' or ("+ COLUMN_TYPE+" = 'P' and "
				+ COLUMN_ID_PERSON+ " = "+ Person.currentPerson.getServerId() +")"
				+ "))");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Sheet sheet = cursorToSheet(cursor);
			sheets.add(sheet);
			cursor.moveToNext();
		}

		// fermer le curseur
		cursor.close();
		return sheets;
	}
	
	/**
	 * Same as getSheetByFrizeAndPerson for Person.currentPerson, which must not be null.
	 */
	public List<Sheet> getSheetsByFrize() {
		return getSheetByFrizeAndPerson(Person.currentPerson);
	}
	
	/**
	 * Picks the key to match idPerson with: a person with local id 3 and serverId "17" matches 17,
	 * while one with a null serverId matches 3. Only 'P' sheets are returned, sorted by date. A
	 * serverId that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public List<Sheet> getSheetByFrizeAndPerson(Person person) {

		List<Sheet> sheets = new ArrayList<Sheet>();
		int id;
		
		if(person.getServerId()==null)
			id = person.getId();
		else
			id = Integer.parseInt(person.getServerId());

		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( "+ COLUMN_ID_PERSON+" = "+ id +" and "+ COLUMN_TYPE+" = 'P' )", null, null, null, COLUMN_DATE+" ASC");
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Sheet sheet = cursorToSheet(cursor);
			sheets.add(sheet);
			cursor.moveToNext();
		}	

		// fermer le curseur
		cursor.close();
		return sheets;
	}
	
	/**
	 * Returns the sheet at the first matching row.
	 */
	public Sheet getSheetById(int id) {

		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( "+ COLUMN_ID_SHEET+" = "+ id +" )", null, null, null, null);
		cursor.moveToFirst();
		// With no match, cursorToSheet returns null.
		Sheet sheet = cursorToSheet(cursor);
		cursor.close();
		return sheet;
	}
	
	/**
	 * Returns the sheets whose serverId is 0. A NULL serverId does not satisfy "= 0", so such rows
	 * are not returned.
	 */
	public List<Sheet> getSheetForServer(){
		List<Sheet> sheets = new ArrayList<Sheet>();
		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( serverId = 0 )", null, null, null, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Sheet sheet = cursorToSheet(cursor);
			sheets.add(sheet);
			cursor.moveToNext();
		}	

		// fermer le curseur
		cursor.close();
		return sheets;
	}
	/**
	 * Builds questions and hints as three-entry lists from their numbered columns. An empty cursor
	 * gives null.
	 */
	private static Sheet cursorToSheet(Cursor cursor) {
        if (cursor.getCount() == 0)
                return null;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        List<String> questions = new ArrayList<String>();
        questions.add(cursor.getString(cursor.getColumnIndex(COLUMN_QUESTION1)));
        questions.add(cursor.getString(cursor.getColumnIndex(COLUMN_QUESTION2)));
        questions.add(cursor.getString(cursor.getColumnIndex(COLUMN_QUESTION3)));
        
        List<String> hints = new ArrayList<String>();
        hints.add(cursor.getString(cursor.getColumnIndex(COLUMN_HINT1)));
        hints.add(cursor.getString(cursor.getColumnIndex(COLUMN_HINT2)));
        hints.add(cursor.getString(cursor.getColumnIndex(COLUMN_HINT3)));
        
        int serverId = -1; 
        if(!cursor.isNull(cursor.getColumnIndex("serverId"))){
        	serverId = cursor.getInt(cursor.getColumnIndex("serverId"));
        }
        
        // Arguments follow the Sheet constructor order: local id, serverId, name, category, date,
        // questions, hints, resourceName, resourceNameTh, resourceType, type and description.
        // getInt yields 0 for a NULL serverId, and the action column is not read.
        Sheet sheet = new Sheet(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_SHEET)),
        		cursor.getInt(cursor.getColumnIndex("serverId")),
        		cursor.getString(cursor.getColumnIndex(COLUMN_NAMESHEET)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_DATE)),
        		questions,
        		hints,
        		cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCENAME)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCENAME_TH)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCETYPE)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_TYPE)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        // Set after construction; a NULL idPerson reads back as 0.
        sheet.setIdPerson(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_PERSON)));

        return sheet;
	}
	
	/**
	 * Returns the last row linking this session and sheet, or null when they are not linked.
	 */
	public SessionSheet getSessionSheetBySessionIdAndSheetId(int idSession, int idSheet) {

		// Requete de la table
		Cursor cursor = db.query(TABLE_SESSION_SHEET, null ,"( "+ COLUMN_ID_OF_SESSION+" = "+ idSession +" and "
						+ COLUMN_ID_OF_SHEET +" = "+ idSheet + " ) " , null, null, null, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		SessionSheet sessionSheet = null;
		while (!cursor.isAfterLast()) {
			sessionSheet = cursorToSessionSheet(cursor);
			cursor.moveToNext();
		}

		// fermer le curseur
		cursor.close();
		return sessionSheet;
	}
	
	/**
	 * Lists the current person's sessions, newest id first, carrying only id, date and type. The
	 * cursor indexes 0, 1 and 2 follow the SELECT order. No rows gives null, unlike
	 * getSessionSheetsBySessionId, which returns an empty list.
	 */
	public ArrayList<Session> getSessionsForCurrentPerson(){

		ArrayList<Session> sessions = new ArrayList<Session>();

		// Requete de la table
		String query = "SELECT "
				+ COLUMN_ID_SESSION + ", "
				+ COLUMN_DATE_SESSION + ", "
				+ COLUMN_TYPE_SESSION + " "
				+ "FROM " + TABLE_SESSION + " "
				+ "WHERE  ( "
				+ COLUMN_ID_PERSON_SESSION + " = " + Person.currentPerson.getId() + " )"
				+ " ORDER BY id DESC";
				
		Cursor cursor = db.rawQuery(query, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		// An empty result returns null rather than an empty list.
		if(cursor.getCount()==0){
			cursor.close();
			return null;
		}
		
		while(cursor.moveToNext()){
			Session session = new Session(
					cursor.getInt(0), 
					cursor.getString(1),
					cursor.getString(2));
			sessions.add(session);

		}
		cursor.close();
		return sessions;
	}
	
	/**
	 * Returns every session-sheet row of one session, in table order; none gives an empty list.
	 */
	public ArrayList<SessionSheet> getSessionSheetsBySessionId(int sessionId){
		ArrayList<SessionSheet> sessionSheets = new ArrayList<SessionSheet>();
		
		// Requete de la table
				Cursor cursor = db.query(TABLE_SESSION_SHEET, null ,"( "+ COLUMN_ID_OF_SESSION
								+" = "+ sessionId +" )" , null, null, null, null);
				Log.d("nbResult", "nbResult : " + cursor.getCount());
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					SessionSheet sessionSheet = cursorToSessionSheet(cursor);
					sessionSheets.add(sessionSheet);
					cursor.moveToNext();
				}

				// fermer le curseur
				cursor.close();
				return sessionSheets;
	}
	
	private static SessionSheet cursorToSessionSheet(Cursor cursor) {
        if (cursor.getCount() == 0)
                return null;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        return new SessionSheet(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_SESSION_SHEET)),
        		cursor.getInt(cursor.getColumnIndex(COLUMN_ID_OF_SESSION)),
        		cursor.getInt(cursor.getColumnIndex(COLUMN_ID_OF_SHEET)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_TIMER_SESSION_SHEET)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_LIKE)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_LEGEND)));
	}
	
	/**
	 * Joins sheet, sessionSheet, session and person to find the sheets whose session-sheet like
	 * value equals taste in the current person's sessions. GROUP BY makes each sheet appear once
	 * even if it was marked in several sessions, ordered by session date. Since every grouped row
	 * passed the like filter, column 16 always equals taste.
	 */
	public ArrayList<Sheet> getSheetsByTaste(String taste){
		ArrayList<Sheet> sheets = new ArrayList<Sheet>();

		// Requete de la table
		String query = "SELECT s."
				+ COLUMN_ID_SHEET + ", s."
				+ "serverId, s." 
				+ COLUMN_NAMESHEET + ", s." 
				+ COLUMN_CATEGORY + ", s." 
				+ COLUMN_DATE + ", s." 
				+ COLUMN_QUESTION1 + ", s." 
				+ COLUMN_QUESTION2 + ", s." 
				+ COLUMN_QUESTION3 + ", s." 
				+ COLUMN_HINT1 + ", s." 
				+ COLUMN_HINT2 + ", s." 
				+ COLUMN_HINT3 + ", s." 
				+ COLUMN_RESOURCENAME + ", s." 
				+ COLUMN_RESOURCENAME_TH + ", s." 
				+ COLUMN_RESOURCETYPE + ", s." 
				+ COLUMN_TYPE + ", s." 
				+ COLUMN_DESCRIPTION + ", sh."
				+ COLUMN_LIKE + "," 
				+ "GROUP_CONCAT ( sh." + COLUMN_LEGEND +" ) "
				+ " FROM "
				+ TABLE_SHEET + " s, "
				+ TABLE_SESSION + " se, "
				+ TABLE_SESSION_SHEET + " sh, "
				+ TABLE_PERSON + " p"
				+ " WHERE ((sh."
				+ COLUMN_LIKE + " = ?) and (sh."
				+ COLUMN_ID_OF_SESSION + " = se."
				+ COLUMN_ID_SESSION + " ) and (se."
				+ COLUMN_ID_PERSON_SESSION + " = p"
				+ "." + Extractor.COLUMN_ID + " ) and ( p"
				+ "." + Extractor.COLUMN_ID + " = "+ Person.currentPerson.getId() +" ) and ( s."
				+ COLUMN_ID_SHEET + " = sh." + COLUMN_ID_OF_SHEET + " ))"
				+ " GROUP BY s." + COLUMN_ID_SHEET
				+ " ORDER BY se." + COLUMN_DATE_SESSION;
				
		// taste is bound as a parameter; a null argument becomes the text "null" through
		// String.valueOf.
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(taste)});
		Log.d("nbResultGouts", "nbResultGouts : " + cursor.getCount());
		// An empty result returns null rather than an empty list.
		if(cursor.getCount()==0){
			cursor.close();
			return null;
		}
		// Cursor columns 0 to 16 follow the SELECT list: 5 to 7 are the questions, 8 to 10 the
		// hints, and 16 the like value. The thirteen-argument Sheet constructor takes like as its
		// last argument.
		while(cursor.moveToNext()){
			List<String> questions = new ArrayList<String>();
			questions.add(cursor.getString(5));
			questions.add(cursor.getString(6));
			questions.add(cursor.getString(7));
			
			List<String> hints = new ArrayList<String>();
			hints.add(cursor.getString(8));
			hints.add(cursor.getString(9));
			hints.add(cursor.getString(10));
			 
			Sheet sheet = new Sheet(
					cursor.getInt(0), 
					cursor.getInt(1),
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getString(4), 
					questions, 
					hints, 
					cursor.getString(11),
					cursor.getString(12),
					cursor.getString(13),
					cursor.getString(14),
					cursor.getString(15),
					cursor.getString(16)					 
					 );
			sheets.add(sheet);

		}
		cursor.close();
		return sheets;
	}
	
	/**
	 * The subquery picks the highest session-sheet id for this sheet with a non-empty legend, and
	 * the outer query reads that row's legend. With no such row, MAX gives NULL, "id = NULL"
	 * matches nothing, and the method returns null.
	 */
	public String getLastSessionSheetLegend(int sheetId){

		// Requete de la table
		String query = "SELECT "
				+ COLUMN_LEGEND 
				+ " FROM " 
				+ TABLE_SESSION_SHEET 
				+ " WHERE id = ("
				+ "SELECT MAX(id) FROM " + TABLE_SESSION_SHEET + " WHERE sheetId = "+ sheetId +" AND legend != \"\")";
				
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		if(cursor.getCount()==0){
			cursor.close();
			return null;
		}
		String legend = cursor.getString(0);
		cursor.close();
		return legend;
	}
	
	/**
	 * Counts, per sheet, the current person's session-sheet rows whose like is "true", sorts by
	 * count descending and keeps three. Each list entry is a one-entry map from Sheet to count, so
	 * likes of 3 on sheet 4 and 1 on sheet 9 give [{sheet 4: 3}, {sheet 9: 1}]. No likes gives an
	 * empty list.
	 */
	public ArrayList<HashMap<Sheet,Integer>> getTopLikedSheets() {
		ArrayList<HashMap<Sheet,Integer>> top3 = new ArrayList<HashMap<Sheet,Integer>>();

		String sql_request = ""
			+"SELECT sheetId, count(*) AS nbLikes FROM (SELECT sessionSheet.*, session.personId FROM sessionSheet LEFT JOIN sheet ON (sheet.id=sessionSheet.sheetId) LEFT JOIN session ON (session.id=sessionSheet.sessionId) LEFT JOIN person ON (person.id=session.personId) WHERE person.id="+Person.currentPerson.getId()+" AND sessionSheet.like = \"true\") GROUP BY sheetId ORDER BY nbLikes DESC LIMIT 3";		

		Cursor cursor = db.rawQuery(sql_request,null);
		
		cursor.moveToFirst();
		if (cursor.getCount()==0){
			cursor.close();
			return top3;
		}
		while (!cursor.isAfterLast()){
			HashMap<Sheet, Integer> sheetCount = new HashMap<Sheet, Integer>();
			// A sheetId with no sheet row gives a null key, since getNameSheetByIdSheet returns
			// null for it.
			sheetCount.put(getNameSheetByIdSheet(cursor.getInt(0)), cursor.getInt(1));
			top3.add(sheetCount);
			cursor.moveToNext();
		}
		cursor.close();
		return top3;
	}
	
	/**
	 * Same top-three list as getTopLikedSheets, but every session-sheet row counts as a view,
	 * whatever its like value.
	 */
	public ArrayList<HashMap<Sheet,Integer>> getTopSeenSheets(){
		ArrayList<HashMap<Sheet,Integer>> top3 = new ArrayList<HashMap<Sheet,Integer>>();

		String request = 
				"SELECT sheetId, count(*) AS nbViews FROM (SELECT sessionSheet.*, session.personId FROM sessionSheet LEFT JOIN sheet ON (sheet.id=sessionSheet.sheetId) LEFT JOIN session ON (session.id=sessionSheet.sessionId) LEFT JOIN person ON (person.id=session.personId) WHERE person.id="+Person.currentPerson.getId()+") GROUP BY sheetId ORDER BY nbViews DESC LIMIT 3";
		
		Cursor cursor = db.rawQuery(request,null);
		
		cursor.moveToFirst();
		if (cursor.getCount()==0){
			cursor.close();
			return top3;
		}
		while (!cursor.isAfterLast()){
			HashMap<Sheet, Integer> sheetCount = new HashMap<Sheet, Integer>();
			sheetCount.put(getNameSheetByIdSheet(cursor.getInt(0)), cursor.getInt(1));
			top3.add(sheetCount);
			cursor.moveToNext();
		}
		cursor.close();
		return top3;
	}
	
	/**
	 * Groups the current person's liked session-sheet rows by category and returns each category's
	 * share of all likes. Counts of 3 for category A and 1 for category B give a total of 4, then
	 * A 75.0 and B 25.0. Sheets with a NULL category form one group keyed by null.
	 */
	public ArrayList<HashMap<String, Float>> getCategoryLikePercentages(){
		ArrayList<HashMap<String, Float>> category_like_percentages = new ArrayList<HashMap<String,Float>>();
		
		String query = "SELECT category, count(*) as nbViews"
				+" FROM (SELECT sessionSheet.*, category, session.personId"
				+" FROM sessionSheet, sheet, session, person"
				+" WHERE sheet.id = sessionSheet.sheetId AND sessionSheet.sessionId = session.id"
				+" AND session.personId=person.id AND person.id="+Person.currentPerson.getId()+" AND sessionSheet.like = \"true\") GROUP BY category";

		Log.d(TAG, "categorylikepercentages query : \n"+query);
		Cursor cursor = db.rawQuery(query,null);
		cursor.moveToFirst();
		// If cursor does not return any value
		if (cursor.getCount()==0){
			cursor.close();
			return category_like_percentages;
		}
		// the group by gives a count per category
		// so we need to sum them to get the overall total for percentages
		int totalViews = 0;
		// First pass: sum the group counts. Every group has a count of at least 1 and the empty
		// case has returned, so the total is above zero.
		while (!cursor.isAfterLast()) {
			totalViews +=  cursor.getInt(1);
			cursor.moveToNext();
		}
		cursor.moveToFirst();
		// thanks to totalViews, we can compute percentage for each category
		while (!cursor.isAfterLast()) {
			HashMap<String, Float> next_category = new HashMap<String, Float>();
			// The float cast comes before the division, so 1 of 4 gives 0.25 and then 25.0, not
			// integer 0.
			float category_percentage = ((float)cursor.getInt(1)/totalViews)*100;
			next_category.put(cursor.getString(0), category_percentage);
			category_like_percentages.add(next_category);
			cursor.moveToNext();
		}
		cursor.close();
		return category_like_percentages;
	}
	
	/**
	 * Same computation as getCategoryLikePercentages over every session-sheet row of the current
	 * person, liked or not.
	 */
	public ArrayList<HashMap<String, Float>> getCategoryViewsPercentages(){
		ArrayList<HashMap<String, Float>> category_views_percentages = new ArrayList<HashMap<String,Float>>();
		
		String query = "SELECT category, count(*) as nbViews"
				+" FROM (SELECT sessionSheet.*, category, session.personId"
				+" FROM sessionSheet, sheet, session, person"
				+" WHERE sheet.id = sessionSheet.sheetId AND sessionSheet.sessionId = session.id"
				+" AND session.personId=person.id AND person.id="+Person.currentPerson.getId()+") GROUP BY category";

		Log.d(TAG, "getCategoryViewsPercentages query : \n"+query);
		Cursor cursor = db.rawQuery(query,null);
		cursor.moveToFirst();
		// If cursor does not return any value
		if (cursor.getCount()==0){
			cursor.close();
			return category_views_percentages;
		}
		// the group by gives a count per category
		// so we need to sum them to get the overall total for percentages
		int totalViews = 0;
		while (!cursor.isAfterLast()) {
			totalViews +=  cursor.getInt(1);
			cursor.moveToNext();
		}
		cursor.moveToFirst();
		// thanks to totalViews, we can compute percentage for each category
		while (!cursor.isAfterLast()) {
			HashMap<String, Float> next_category = new HashMap<String, Float>();
			float category_percentage = ((float)cursor.getInt(1)/totalViews)*100;
			next_category.put(cursor.getString(0), category_percentage);
			category_views_percentages.add(next_category);
			cursor.moveToNext();
		}
		cursor.close();
		return category_views_percentages;
	}
	
	/**
	 * Groups the current person's liked session-sheet rows by the first three characters of the
	 * sheet's date, leaving out empty dates, and returns each group's share of the total as a map
	 * from decade to percentage. Two groups with counts 1 and 3 give 25.0 and 75.0.
	 */
	public ArrayList<HashMap<Float, Float>> getDecadeLikePercentages(){
		ArrayList<HashMap<Float, Float>> decades = new ArrayList<HashMap<Float,Float>>();
		Cursor cursor;
		
		String query = 
				"SELECT substr(date,1,3) AS decade, count(*) as nbViews"
				+" FROM (SELECT sessionSheet.*, sheet.date FROM sessionSheet"
				+" LEFT JOIN sheet ON (sheet.id=sessionSheet.sheetId)"
				+" LEFT JOIN session ON (session.id=sessionSheet.sessionId)"
				+" LEFT JOIN person ON (person.id=session.personId) WHERE person.id="
				+Person.currentPerson.getId()
				+" AND sessionSheet.like = \"true\" AND sheet.date!=\"\") GROUP BY decade";

		Log.d(TAG, "decadelikepercentage query : \n"+query);
		cursor = db.rawQuery(query,null);
		
		cursor.moveToFirst();
		// If cursor does not return any value
		if (cursor.getCount()==0){
			cursor.close();
			return decades;
		}
		// the group by gives a count per decade
		// so we need to sum them to get the overall total for percentages
		int totalViews = 0;
		while (!cursor.isAfterLast()) {
			totalViews +=  cursor.getInt(1);
			cursor.moveToNext();
		}
		cursor.moveToFirst();
		// thanks to totalViews, we can compute percentage for each decade
		while (!cursor.isAfterLast()) {
			HashMap<Float, Float> next_decade = new HashMap<Float, Float>();
			float decade_percentage = ((float)cursor.getInt(1)/totalViews)*100;
			String date = cursor.getString(0);
			// If the three characters contain a dash, only the part before it is kept. The result
			// must parse as a number, or Float.parseFloat throws NumberFormatException.
			String date_prefix = date.split("-")[0];
			// the first three digits of the year followed by 0 give the decade
			date = date_prefix+"0";
			next_decade.put(Float.parseFloat(date), decade_percentage);
			decades.add(next_decade);
			cursor.moveToNext();
		}
		cursor.close();
		return decades;
	}
	
	/**
	 * Same decade shares as getDecadeLikePercentages, counting every session-sheet row of the
	 * current person whether liked or not.
	 */
	public ArrayList<HashMap<Float, Float>> getDecadeViewPercentages(){
		ArrayList<HashMap<Float, Float>> decades = new ArrayList<HashMap<Float,Float>>();
		Cursor cursor;
		
		String query = 
				"SELECT substr(date,1,3) AS decade, count(*) as nbViews"
				+" FROM (SELECT sessionSheet.*, sheet.date FROM sessionSheet"
				+" LEFT JOIN sheet ON (sheet.id=sessionSheet.sheetId)"
				+" LEFT JOIN session ON (session.id=sessionSheet.sessionId)"
				+" LEFT JOIN person ON (person.id=session.personId) WHERE person.id="
				+Person.currentPerson.getId()
				+" AND sheet.date!=\"\") GROUP BY decade";

		Log.d(TAG, "decade viewpercentage query : \n"+query);
		cursor = db.rawQuery(query,null);
		
		cursor.moveToFirst();
		// If cursor does not return any value
		if (cursor.getCount()==0){
			cursor.close();
			return decades;
		}
		// the group by gives a count per decade
		// so we need to sum them to get the overall total for percentages
		int totalViews = 0;
		while (!cursor.isAfterLast()) {
			totalViews +=  cursor.getInt(1);
			cursor.moveToNext();
		}
		cursor.moveToFirst();
		// thanks to totalViews, we can compute percentage for each decade
		while (!cursor.isAfterLast()) {
			HashMap<Float, Float> next_decade = new HashMap<Float, Float>();
			float decade_percentage = ((float)cursor.getInt(1)/totalViews)*100;
			String date = cursor.getString(0);
			String date_prefix = date.split("-")[0];
			// the first three digits of the year followed by 0 give the decade
			date = date_prefix+"0";
			next_decade.put(Float.parseFloat(date), decade_percentage);
			decades.add(next_decade);
			cursor.moveToNext();
		}
		cursor.close();
		return decades;
	}
		
	/**
	 * Returns full Session rows, through cursorToSession, for sessions that setServerIdToSession
	 * has not yet marked.
	 */
	public List<Session> getSessionsWithoutServerId() {

		List<Session> sessions = new ArrayList<Session>();

		// Requete de la table
		Cursor cursor = db.query(TABLE_SESSION, null ,"serverId IS NULL ", null, null, null, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Session session = cursorToSession(cursor);
			sessions.add(session);
			cursor.moveToNext();
		}

		// fermer le curseur
		cursor.close();
		return sessions;
	}
	
	/**
	 * Uses the six-argument Session constructor, with every session column except serverId.
	 */
	private static Session cursorToSession(Cursor cursor) {
        if (cursor.getCount() == 0)
                return null;
        if (cursor.getPosition() == -1) {
                cursor.moveToFirst();
        }
        return new Session(
        		cursor.getInt(cursor.getColumnIndex(COLUMN_ID_SESSION)),
        		cursor.getInt(cursor.getColumnIndex(COLUMN_ID_PERSON_SESSION)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_DATE_SESSION)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_TIMER_SESSION)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_SATISFACTION)),
        		cursor.getString(cursor.getColumnIndex(COLUMN_TYPE_SESSION)));
	}
	
	/**
	 * Reads the person's serverId as an int, so NULL gives 0. The id must exist: there is no empty
	 * check, and reading an empty cursor throws.
	 */
	public int getPersonServerIdByPersonId(int idPerson){
		// Requete de la table
		Cursor cursor = db.query(TABLE_PERSON, null ,"( "+ Extractor.COLUMN_ID+" = "+ idPerson +" )", null, null, null, null);
		cursor.moveToFirst();
		int serverId = cursorToServerIdPerson(cursor);
		cursor.close();
		return serverId;
	}
	
	private static int cursorToServerIdPerson(Cursor cursor) {
		if (cursor.getPosition() == -1) {
			cursor.moveToFirst();
		}
		return cursor.getInt(cursor.getColumnIndex(COLUMN_SERVERID));
	}
	
	/**
	 * After this, getSessionsWithoutServerId no longer returns the session and
	 * getSessionServerIdBySessionId returns serverId.
	 */
	public void setServerIdToSession(int idSession, int serverId){
		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVER_ID_SESSION, serverId);
		db.update(TABLE_SESSION, values, "( id = " + idSession + " )",null);
	}
	
	/**
	 * Returns the session-sheet rows still to send, those that setServerIdToSessionSheet has not
	 * marked.
	 */
	public List<SessionSheet> getSessionsSheetWithoutServerId() {
		
		List<SessionSheet> sessionsSheets = new ArrayList<SessionSheet>();

		// Requete de la table
		Cursor cursor = db.query(TABLE_SESSION_SHEET, null ,"serverId IS NULL ", null, null, null, null);
		Log.d("nbResult", "nbResult : " + cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			SessionSheet sessionSheet = cursorToSessionSheet(cursor);
			sessionsSheets.add(sessionSheet);
			cursor.moveToNext();
		}

		// fermer le curseur
		cursor.close();
		return sessionsSheets;
	}
	
	/**
	 * A session with a NULL serverId gives 0. The session must exist, or reading the empty cursor
	 * throws.
	 */
	public int getSessionServerIdBySessionId(int idSession){
		// Requete de la table
		Cursor cursor = db.query(TABLE_SESSION, null ,"( "+ COLUMN_ID_SESSION+" = "+ idSession +" )", null, null, null, null);
		cursor.moveToFirst();
		int serverId = cursorToServerIdSession(cursor);
		cursor.close();
		return serverId;
	}
	
	private static int cursorToServerIdSession(Cursor cursor) {
		if (cursor.getPosition() == -1) {
			cursor.moveToFirst();
		}
		return cursor.getInt(cursor.getColumnIndex(COLUMN_SERVER_ID_SESSION));
	}
	
	/**
	 * Reads the sheet's serverId by local id; 0 means not sent. The sheet must exist.
	 */
	public int getSheetServerIdBySheetId(int idSheet){
		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( "+ COLUMN_ID_SHEET+" = "+ idSheet +" )", null, null, null, null);
		cursor.moveToFirst();
		int serverId = cursorToServerIdSheet(cursor);
		cursor.close();
		return serverId;
	}
	
	private static int cursorToServerIdSheet(Cursor cursor) {
		if (cursor.getPosition() == -1) {
			cursor.moveToFirst();
		}
		return cursor.getInt(cursor.getColumnIndex("serverId"));
	}
	/**
	 * Once set, getSessionsSheetWithoutServerId no longer returns this row.
	 */
	public void setServerIdToSessionSheet(int idSessionSheet, int serverId){
		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVER_ID_SESSION_SHEET, serverId);
		db.update(TABLE_SESSION_SHEET, values, "( id = " + idSessionSheet + " )",null);
	}
	
	/**
	 * A non-zero value takes the sheet out of getSheetForServer's results, and updateSheet(Sheet)
	 * and deleteSheet then match it by this serverId.
	 */
	public void setServerIdToSheet(int idSheet, int idServer){
		ContentValues values = new ContentValues();
		values.put("serverId", idServer);
		db.update(TABLE_SHEET, values, "( id = " + idSheet + " )",null);
	}

    /**
     * getSheetByFrizeAndPerson compares idPerson with the person's server id when that is set, so
     * the value written here decides whose list shows the sheet.
     */
    public void setPersonIdToSheet(int idSheet, int idPerson){
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID_PERSON, idPerson);
        db.update(TABLE_SHEET, values, "( id = " + idSheet + " )",null);
    }
	
	/**
	 * The array is sized from the count before filling, so it has exactly one Person per person
	 * row with a NULL serverId.
	 */
	public Person[] getPersonsWithoutServerId() {

		Cursor cursor = db.query(TABLE_PERSON, null ,"serverId IS NULL ", null, null, null, null);
		Person[] persons = new Person[cursor.getCount()];

		int index=0;
		while(cursor.moveToNext()){
			persons[index]=cursorToPerson(cursor);
			index++;
		}
		// fermer le curseur
		cursor.close();
		return persons;
	}
	
	/**
	 * Returns resourceName of the first sheet with this serverId, or null when none matches. With
	 * 0 it returns that of whichever local sheet comes first.
	 */
	public String pathNameSheet(int serveurId) {

		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( serverId = "+ serveurId +" )", null, null, null, null);
		String resourceName;
		if(cursor.getCount()==0){
			resourceName=null;
		}else {
			if (cursor.getPosition() == -1) {
				cursor.moveToFirst();
			}
			resourceName = cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCENAME));
		}
		cursor.close();
		
		return resourceName;
	}
	
/**
 * Same lookup as pathNameSheet, returning the resourceNameTh column.
 */
public String pathNameThSheet(int serveurId) {
		

		// Requete de la table
		Cursor cursor = db.query(TABLE_SHEET, null ,"( serverId = "+ serveurId +" )", null, null, null, null);
		String resourceNameTh;
		if(cursor.getCount()==0){
			resourceNameTh=null;
		}else {
			if (cursor.getPosition() == -1) {
				cursor.moveToFirst();
			}
			resourceNameTh = cursor.getString(cursor.getColumnIndex(COLUMN_RESOURCENAME_TH));
		}
		cursor.close();
		
		return resourceNameTh;
	}

	/**
	 * Deletes the sheet first, then, when check is true, counts the sheets still using its
	 * resourceName. A result of 0 means no remaining sheet uses that resource, while 1 or more
	 * means it is still used. Without check the result is 1, and the deleted-row count is only
	 * logged.
	 */
	public int deleteSheet(Sheet sheet, boolean check) {
		int nbRows = 0;
		Log.d("ExtractorEsouvenirs","deleted Sheet server id "+sheet.getServerId());
		// Deletes every sheet with this serverId; a local sheet (serverId 0, shared by every such
		// sheet) is deleted by its local id.
		nbRows = db.delete(TABLE_SHEET, sheet.getServerId() == 0 ? "( id = " + sheet.getId() + " )"
				: "( serverId = "+ sheet.getServerId() +" )", null);
		Log.e("eva","nb of rows: " + nbRows);
		if (check){
			// Check if resource name is used because of the same picture
			// various images for several same location (e.g. plage)
			Cursor cursor = db.rawQuery(
			      "select count(*) from " + TABLE_SHEET + " where " + COLUMN_RESOURCENAME + " = ?",
			      new String[]{String.valueOf(sheet.getResourceName())});
			cursor.moveToFirst();
			int nb_same_resources = cursor.getInt(0);
			cursor.close();
			Log.e("eva","fin methode 2");
			return nb_same_resources;
		} else {
			Log.e("eva","fin methode 1");
			return 1;
		}
	}
	
	/**
	 * LIKE makes the match case-insensitive for ASCII letters by SQLite's default, and % or _ in
	 * the inputs act as wildcards. Returns the first matching person, or null.
	 */
	@Override
	public Person getResidentWithNameFirstname(String name, String firstname){
		Cursor cursor = db.query(TABLE_PERSON, null,COLUMN_NAME+" LIKE ? AND "+COLUMN_FIRSTNAME+" LIKE ?",
				new String[]{String.valueOf(name), String.valueOf(firstname)},null,null,null);
		Person result = cursorToPerson(cursor);
		cursor.close();
		return result;
	}
	/**
	 * Matched with LIKE against the serverId text; returns the first match, or null.
	 */
	@Override
	public Person getResidentWithServerId(String serverId){
		Cursor cursor = db.query(TABLE_PERSON, null,COLUMN_SERVERID+" LIKE ?",
				new String[]{String.valueOf(serverId)},null,null,null);
		Person result = cursorToPerson(cursor);
		cursor.close();
		return result;
	}
	
    /**
     * Does nothing when person or db is null. It looks the row up by exact serverId and logs its
     * id, then deletes through a LIKE match on the same value only when a row was found.
     */
    @Override
    public void deletePerson(Person person){
        if (person != null && db!=null){
            Log.d(TAG,"Delete guest results");
            Cursor cursor = db.query(TABLE_PERSON, new String[] {COLUMN_ID},COLUMN_SERVERID+" = ?",
                    new String[]{String.valueOf(person.getServerId())},null,null,null);
            if (cursor.getCount()>0){
                cursor.moveToFirst();
                Log.d(TAG,"PersonId to delete : "+ cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                db.delete(TABLE_PERSON, COLUMN_SERVERID+" LIKE ?",
                        new String[]{String.valueOf(person.getServerId())});
            }
            cursor.close();
        }
    }

    /**
     * LIKE compares the text form of each id with the quoted id, so id 5 removes only the row
     * whose id reads "5".
     */
    public void deletePersonWithId(Person person){
        db.delete(TABLE_PERSON, COLUMN_ID+" LIKE \""+person.getId()+"\"", null);
    }

	/**
	 * Reads column 0 of the person row with the largest id and adds one, so 12 gives 13; an empty
	 * table gives 0.
	 */
	@Override
	public int getResidentNumber(){

		Cursor cursor = db.query(TABLE_PERSON, null ,"id = (SELECT MAX(id) from person)", null, null, null, null);

		int id = 0;
		if (cursor.getCount() > 0){
			if (cursor.getPosition() == -1) {
				cursor.moveToFirst();
			}	
			id = cursor.getInt(0)+1;
			System.out.println("id = "+id);
		}
		cursor.close();
		return id;
	}

}
