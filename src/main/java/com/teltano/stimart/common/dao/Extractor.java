/*
 * Data access for the person table, and the source of its column names, column positions and
 * create, alter and update SQL that DatabaseHelper uses. An instance must be opened with open()
 * before its queries run; open() takes a writable database from the helper and stores it in db,
 * and every instance method works through that field until close(). Rows become Person objects
 * through cursorToPerson, which reads fixed column positions. The static cleanResidentRecords runs
 * during upgrades and merges duplicate persons, moving their result rows to the kept record.
 * Writes select their row either by local id or by serverId.
 */
package com.teltano.stimart.common.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.teltano.stimart.R;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.StringFormatter;

import java.util.ArrayList;
import java.util.Hashtable;

public class Extractor {

    private static final String TAG = "Extractor";

    /**
     * Stays null until open(); the setters and updatePerson and deletePerson return early on null,
     * while the other instance methods call it directly.
     */
    protected SQLiteDatabase db;
    protected DatabaseHelper dbHelper;

    public final static String TABLE_PERSON = "person";
    public final static String TABLE_RESULT = "result";

    public final static String COL_ID = "id";
    public final static String COL_SERVER_ID = "serverId";
    public final static String COL_NAME = "name";
    public final static String COL_FIRSTNAME = "firstname";
    public final static String COL_PSEUDO = "pseudo";
    public final static String COL_SEX = "sex";
    public final static String COL_BIRTHDATE = "birthdate";
    public final static String COL_ID_PERSON = "idPerson";
    public final static String COL_INFO1 = "info1";
    public final static String COL_INFO2 = "info2";
    public final static String COL_CONFLICT_ID = "conflictId";
    public final static String COL_PERSON_ROLE = "role";
    /**
     * Sorting on lower(firstname) makes the order case-insensitive; getIds and getPseudos use this
     * same ordering, so index i in both arrays is meant to be the same person.
     */
    public final static String LOWER_COL_FIRSTNAME = "lower(" + COL_FIRSTNAME + ")";
    public final static String TABLE_GAME_PERSON_INFO = "gamePersonInfo";

    // column names under the names the esouvenirs extractor reads
    public final static String COLUMN_ID = COL_ID;
    public final static String COLUMN_SERVERID = COL_SERVER_ID;
    public final static String COLUMN_NAME = COL_NAME;
    public final static String COLUMN_FIRSTNAME = COL_FIRSTNAME;
    public final static String COLUMN_SEX = COL_SEX;
    public final static String COLUMN_BIRTHDATE = COL_BIRTHDATE;

    /**
     * Positions follow the column order of TABLE_PERSON_CREATE, which the ALTER path reproduces by
     * appending conflictId and then role; they hold only for queries with a null projection, which
     * returns every column.
     */
    public final static int NUM_COL_ID = 0;
    public final static int NUM_COL_SERVER_ID = 1;
    public final static int NUM_COL_NAME = 2;
    public final static int NUM_COL_FIRSTNAME = 3;
    public final static int NUM_COL_PSEUDO = 4;
    public final static int NUM_COL_BIRTHDATE = 5;
    public final static int NUM_COL_SEX = 6;
    public final static int NUM_COL_CONFLICT_ID = 7;
    public final static int NUM_COL_PERSON_ROLE = 8;

    // !WARNING! : be careful and test with update not only the first install
    // if 2 changes you have to do ALTER depending on the current version
    public final static String TABLE_PERSON_CREATE = "CREATE TABLE "
            + TABLE_PERSON + "("
            + COL_ID + " PRIMARY KEY NOT NULL"
            + ", " + COL_SERVER_ID
            + "," + COL_NAME
            + "," + COL_FIRSTNAME
            + "," + COL_PSEUDO
            + "," + COL_BIRTHDATE
            + "," + COL_SEX
            + "," + COL_CONFLICT_ID
            + "," + COL_PERSON_ROLE + ");";

    /**
     * Used by DatabaseHelper.onUpgrade when the conflictId or role column is missing.
     */
    final static String ALTER_TABLE_PERSON = "ALTER TABLE " + TABLE_PERSON + " ADD " + COL_CONFLICT_ID + " INT";
    final static String ALTER_TABLE_PERSON_FOR_ROLE = "ALTER TABLE " + TABLE_PERSON + " ADD " + COL_PERSON_ROLE;
    final static String ALTER_TABLE_PERSON_SERVER_ID_ROLE = "UPDATE " + TABLE_PERSON + " SET " + COL_PERSON_ROLE + "='A', " + COL_SERVER_ID + "=null WHERE serverId = '-1'";

    protected Context context;

    /**
     * Builds the helper without opening the database; open() must be called before any query.
     */
    public Extractor(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Returns this so creation and opening can be chained, as in new Extractor(context).open().
     */
    public Extractor open() {
        // Open database
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        this.db = dbHelper.getWritableDatabase();
        Log.d("openDb", "db " + db);
        return this;
    }

    /**
     * The db field keeps its reference after closing; a later open() asks the helper for a
     * database again.
     */
    public void close() {
        if (db != null) {
            db.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        Log.d("close", "db " + db);
    }

    public SQLiteDatabase getBDD() {
        return db;
    }

    /**
     * The id is taken from getResidentNumber, so it is the highest existing id plus one, or 0 on
     * an empty table; e.g. ids 0, 3 and 7 give 8. The pseudo column is not written. Returns the
     * new row id, or -1 when the insert fails.
     */
    public long insertPerson(Person person) {
        // On créé un ContentValues (fonctionne comme une HashMap) :
        // place tous les objets à insérer dans le ContentValues,
        // qui contient un couple : Nom de la colonne, valeur.
        ContentValues values = new ContentValues();

        values.put(COL_ID, getResidentNumber());
        values.put(COL_SERVER_ID, person.getServerId());
        values.put(COL_PERSON_ROLE, person.getRole());
        values.put(COL_FIRSTNAME, person.getFirstName());
        values.put(COL_NAME, person.getName());
        values.put(COL_BIRTHDATE, person.getBirthdateStrFormatDatabase(context));
        values.put(COL_SEX, person.getSex());
        values.put(COL_CONFLICT_ID, person.getConflictId());
        if (person.getConflictId() != null) {
            Log.i(TAG, "insertPerson conflictId = " + person.getConflictId());
        }

        // On insere l'objet dans la BDD via le ContentValues
        return db.insert(TABLE_PERSON, null, values);
    }

    // Transforme un cursor en Person
    private static Person cursorToPerson(Cursor cursor) {
        // si aucun élément n'a été retourné dans la requête, on renvoie null
        if (cursor.getCount() == 0)
            return null;

        // Sinon on se place sur le premier élément
        if (cursor.getPosition() == -1) {
            // The cursor is moved only when it sits before the first row; otherwise the current
            // row is read, which lets loops driven by moveToNext convert each row in turn. The
            // pseudo column is not read.
            cursor.moveToFirst();
        }

        // On créé une Person
        Person person = new Person();

        // On lui affecte toutes les infos grâce aux infos contenues dans le
        // Cursor
        person.setId(cursor.getInt(NUM_COL_ID));
        person.setServerId(cursor.getString(NUM_COL_SERVER_ID));
        person.setRole(cursor.getString(NUM_COL_PERSON_ROLE));
        person.setFirstname(cursor.getString(NUM_COL_FIRSTNAME));
        person.setName(cursor.getString(NUM_COL_NAME));
        person.setBirthdate(cursor.getString(NUM_COL_BIRTHDATE));
        person.setSex(cursor.getString(NUM_COL_SEX));
        person.setConflictId(cursor.getString(NUM_COL_CONFLICT_ID));
        Log.e(TAG, "PERSON = " + person);

        // On retourne la personne
        return person;
    }

    /**
     * Two passes over person, each collecting ids first and deleting only after its cursors are
     * closed. Pass one takes each row without serverId, looks for a row with a serverId and the
     * same name and firstname, re-points result rows to that row and deletes the orphan. Pass two
     * groups rows by serverId, keeps one id per group with more than one row, moves the others'
     * results to it and deletes them.
     */
    public static void cleanResidentRecords(SQLiteDatabase db) {
        Cursor c = db.query(TABLE_PERSON, null, "serverId is null", null, null, null, null);
        Hashtable<Integer, Integer> mergeTargets = new Hashtable<Integer, Integer>();
        ArrayList<Integer> toDelete = new ArrayList<Integer>();
        while (c.moveToNext()) {
            int personId = c.getInt(NUM_COL_ID);
            String name = c.getString(NUM_COL_NAME);
            String firstname = c.getString(NUM_COL_FIRSTNAME);
            Log.i(TAG, "Clean ? id, name, firstname :" + personId + ", " + name + ", " + firstname);
            // LIKE in SQLite ignores ASCII case, so "dupont" matches "Dupont"; convertString
            // doubles apostrophes so a name such as O'Neil stays inside the quoted literal.
            Cursor matches = db.query(TABLE_PERSON, null, "serverId is not null AND " + Extractor.COL_NAME
                    + " LIKE '" + convertString(name) + "' AND " + Extractor.COL_FIRSTNAME + " LIKE '"
                    + convertString(firstname) + "'", null, null, null, null);
            if (matches.getCount() != 0) {
                matches.moveToFirst();
                // When several rows match, the first one returned becomes the merge target.
                int goodPersonId = matches.getInt(NUM_COL_ID);

                toDelete.add(personId);
                mergeTargets.put(personId, goodPersonId);
                Log.i(TAG, "Clean ? we moved :" + personId + " to " + goodPersonId);
            }
            matches.close();
        }
        c.close();
        for (int toDeletePersonId : toDelete) {
            Integer newPersonId = mergeTargets.get(toDeletePersonId);
            if (newPersonId != null) { // test because it may be deleted
                ContentValues values = new ContentValues();
                values.put("idPerson", newPersonId);
                db.update(TABLE_RESULT, values, "idPerson=" + toDeletePersonId, null);
            }
            db.delete(TABLE_PERSON, "id=" + toDeletePersonId, null);
        }
        // Groups by serverId, keeps only groups whose count exceeds one, and orders them by that
        // count.
        c = db.query(TABLE_PERSON, new String[] { "count(*) as count", "serverId" }, null, null, "serverId",
                "count > 1", "count");
        mergeTargets = new Hashtable<Integer, Integer>();
        toDelete = new ArrayList<Integer>();
        while (c.moveToNext()) {
            int count = c.getInt(0);
            int serverId = c.getInt(1);
            Log.i(TAG, "Multiple records ? count, serverId :" + count + ", " + serverId);
            Cursor matches = db.query(TABLE_PERSON, new String[] { "id" }, "serverId='" + serverId + "'", null, null,
                    null, null);
            // The first id the query returns is kept; e.g. serverId 42 shared by ids 5, 9 and 12,
            // returned in that order, keeps 5, moves the results of 9 and 12 to 5 and deletes rows
            // 9 and 12.
            int i = 0;
            int goodId = 0;
            while (matches.moveToNext()) {
                int id = matches.getInt(0);
                if (i == 0) {
                    goodId = id;
                } else {
                    toDelete.add(id);
                    mergeTargets.put(id, goodId);
                    Log.i(TAG, "Doubles ? we moved :" + id + " to " + goodId);
                }
                i++;
            }
            matches.close();
        }
        c.close();

        for (int toDeletePersonId : toDelete) {
            Integer goodPersonId = mergeTargets.get(toDeletePersonId);
            if (goodPersonId != null) { // test because it may be deleted
                ContentValues values = new ContentValues();
                values.put("idPerson", goodPersonId);
                db.update(TABLE_RESULT, values, "idPerson=" + toDeletePersonId, null);
            }
            db.delete(TABLE_PERSON, "id=" + toDeletePersonId, null);
        }
    }

    /**
     * Returns the first matching row as a Person, or null when no row has that id.
     */
    public Person getResidentWithId(int id) {
        // Get the residents with id == id
        Cursor c = db.query(TABLE_PERSON, null, "id = " + id, null, null, null, null);

        // Puts the cursor in Person objects
        Person cursorPerson = cursorToPerson(c);

        c.close();
        // return the object
        return cursorPerson;
    }

    public Person getPersonById(long id) {
        Cursor c = db.query(TABLE_PERSON, null, "( " + COL_ID + " = " + id+" )", null,
                null, null, null);
        Person person = null;

        // Every row is converted and the last one wins; since id is the primary key there is at
        // most one, and person stays null when there is none.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // The cursor is positioned to see the first node
            // We put it in the form of person object!
            person = cursorToPerson(c);
        }

        c.close();
        // return the object
        return person;
    }

    /**
     * Matching is by LIKE, so it ignores ASCII case; the first matching row is returned, or null.
     */
    public Person getResidentWithNameFirstname(String name, String firstname) {
        // Get the residents with name == name and firstname == firstname
        Cursor c = db.query(TABLE_PERSON, null, Extractor.COL_NAME + " LIKE '" + convertString(name)
                + "' AND " + Extractor.COL_FIRSTNAME + " LIKE '" + convertString(firstname) + "'",
                null, null, null, null);

        // Puts the cursor in Person objects
        Person cursorPerson = cursorToPerson(c);

        c.close();
        // return the object
        return cursorPerson;
    }

    /**
     * The serverId is bound as an argument; String.valueOf turns a null serverId into the text
     * "null".
     */
    public Person getResidentWithServerId(String serverId) {
        // Get the residents with serverId == serverId
        Cursor c = db.query(TABLE_PERSON, null, Extractor.COL_SERVER_ID + " LIKE ?",
                new String[]{String.valueOf(serverId)}, null, null, null);

        // Puts the cursor in Person objects
        Person cursorPerson = cursorToPerson(c);

        c.close();
        // return the object
        return cursorPerson;
    }

    public int getNumberProfileCreated() {
        Cursor c = db.query(TABLE_PERSON, null, null, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Returns 0 on an empty table, otherwise the highest id plus one; insertPerson uses it as the
     * next local id.
     */
    public int getResidentNumber() {
        // Get the resident with the highest id
        Cursor c = db.query(TABLE_PERSON, null, "id = (SELECT MAX(id) from " + TABLE_PERSON
                + ")", null, null, null, null);
        int number = 0;
        if (c.getCount() > 0) {
            if (c.getPosition() == -1) {
                c.moveToFirst();
            }
            number = c.getInt(NUM_COL_ID) + 1;
            System.out.println("id = " + number);
        }
        c.close();
        // return the next free id
        return number;
    }

    public boolean checkIfPersonExists(int id) {
        // The limit of "1" stops the query after the first match, since only presence matters.
        Cursor cursor = db.query(TABLE_PERSON, null, "id = " + id, null, null, null, null, "1");
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Does nothing when the person, the serverId or the database is null; otherwise the in-memory
     * person is changed only after the row update.
     */
    public void setServerId(Person person, String serverId) {
        if (person == null || serverId == null || db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_SERVER_ID, serverId);
        db.update(TABLE_PERSON, values, "id = " + person.getId(), null);
        person.setServerId(serverId);
    }

    public void setConflictId(Person person, String conflictId) {
        if (person == null || conflictId == null || db == null) {
            return;
        }
        ContentValues values = new ContentValues();

        values.put(COL_CONFLICT_ID, conflictId);
        db.update(TABLE_PERSON, values, "id = " + person.getId(), null);
        person.setConflictId(conflictId);
    }

    /**
     * The editable fields are written from the in-memory person in the same update that nulls
     * conflictId, so the row takes those values as conflictId is cleared.
     */
    public void removeConflictId(Person person) {
        if (person == null || db == null) {
            return;
        }

        ContentValues values = new ContentValues();

        values.put(COL_FIRSTNAME, person.getFirstName());
        values.put(COL_NAME, person.getName());
        values.put(COL_BIRTHDATE, person.getBirthdateStrFormatDatabase(context));
        values.put(COL_SEX, person.getSex());
        values.putNull(COL_CONFLICT_ID);

        db.update(TABLE_PERSON, values, "id = " + person.getId(), null);
        person.setConflictId(null);
    }

    /**
     * Rows are matched by serverId rather than local id, so every row sharing that serverId is
     * updated; serverId and conflictId are not written.
     */
    public void updatePerson(Person person) {
        if (person == null || db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COL_PERSON_ROLE, person.getRole());
        values.put(COL_FIRSTNAME, person.getFirstName());
        values.put(COL_NAME, person.getName());
        values.put(COL_BIRTHDATE, person.getBirthdateStrFormatDatabase(context));
        values.put(COL_SEX, person.getSex());
        db.update(TABLE_PERSON, values, COL_SERVER_ID + " LIKE ?",
                new String[]{String.valueOf(person.getServerId())});
    }

    /**
     * Looks up the local id of the first row with this serverId, deletes its result and
     * gamePersonInfo rows, then deletes every person row whose serverId matches. When no row
     * matches, nothing is deleted.
     */
    public void deletePerson(Person person) {
        if (person == null || db == null) {
            return;
        }

        // Delete results
        Log.d(TAG, "Delete guest results");
        Cursor c = db.query(TABLE_PERSON, new String[]{COL_ID}, COL_SERVER_ID + " = ?",
                new String[]{String.valueOf(person.getServerId())}, null, null, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            int personId = c.getInt(c.getColumnIndex(COL_ID));
            Log.d(TAG, "PersonId to delete : " + personId);
            db.delete(TABLE_RESULT, COL_ID_PERSON + "='" + personId + "'", null);
            db.delete(TABLE_GAME_PERSON_INFO, COL_ID_PERSON + "=" + personId, null);

            db.delete(TABLE_PERSON, COL_SERVER_ID + " LIKE ?",
                    new String[]{String.valueOf(person.getServerId())});
        }
        c.close();
    }

    /**
     * Uses = rather than LIKE, so unlike the lookups above the match is case-sensitive.
     */
    public void deleteGuestPerson(String personName, String personFirstname) {
        Log.d(TAG, "Delete guest profile");
        db.delete(TABLE_PERSON, COL_FIRSTNAME + " = '" + convertString(personFirstname) + "'" + " AND "
                + COL_NAME + " = '" + convertString(personName) + "'", null);
    }

    // Return the Id's array for all records in person db order by firstname
    public int[] getIds() {
        Cursor c = db.query(TABLE_PERSON, null, null, null, null, null, LOWER_COL_FIRSTNAME);
        int[] ids = new int[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            ids[i] = c.getInt(Extractor.NUM_COL_ID);
            i++;
        }
        c.close();
        return ids;
    }

    /**
     * Builds display names from name and firstname through the local_name_format string rather
     * than reading the pseudo column.
     */
    public String[] getPseudos() {
        Cursor c = db.query(TABLE_PERSON, null, null, null, null, null, LOWER_COL_FIRSTNAME);
        String[] pseudos = new String[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            pseudos[i] = StringFormatter.nameFormat(context.getString(R.string.local_name_format),
                    c.getString(Extractor.NUM_COL_NAME), c.getString(Extractor.NUM_COL_FIRSTNAME));
            i++;
        }
        c.close();
        return pseudos;
    }

    /**
     * Doubles each apostrophe so the text can sit inside a single-quoted SQL literal; e.g. O'Neil
     * becomes O''Neil.
     */
    public static String convertString(String s) {
        // converts apostrophes into sql code
        return s.replace("'", "''");
    }

    /**
     * The selection is a raw WHERE clause, and null returns every row; ordering is by firstname as
     * stored, so it is case-sensitive, unlike getIds.
     */
    public Person[] getPersons(String selection) {
        Cursor c = db.query(TABLE_PERSON, null, selection, null, null, null, COL_FIRSTNAME);
        Person[] persons = new Person[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            persons[i] = cursorToPerson(c);
            i++;
        }
        c.close();
        return persons;
    }

    // Return the names hashtable names[person.id] for person satisfying selection
    public Hashtable<Integer, String> getPersonsName(String selection) {
        Cursor c = db.query(TABLE_PERSON, new String[]{Extractor.COL_ID, Extractor.COL_NAME,
                        Extractor.COL_FIRSTNAME}, selection,
                null, null, null, null);
        Hashtable<Integer, String> names =
                new Hashtable<>();
        // Returns an empty table when nothing matches; otherwise each value is "firstname name",
        // keyed by local id.
        if (c.getCount() == 0) {
            c.close();
            return names;
        }
        while (c.moveToNext()) {
            if (c.getPosition() == -1) {
                c.moveToFirst();
            }
            // columns of the projection: 1 = name, 2 = firstname
            names.put(c.getInt(0),
                    c.getString(2) + " " + c.getString(1));
        }
        c.close();

        return names;
    }

// Return a mapping serverId -> localId satisfying selection
    public Hashtable<Integer, Integer> getPersonsServerId(String selection) {
        Cursor c = db.query(TABLE_PERSON,
                new String[]{COL_SERVER_ID, COL_ID},
                selection,
                null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return new Hashtable<>();
        }
        Hashtable<Integer, Integer> serverIds = new Hashtable<>();
        while (c.moveToNext()) {
            if (c.getPosition() == -1) {
                c.moveToFirst();
            }
            int serverId = c.getInt(0);
            if (serverId != 0) // skip rows without a serverId
            {
                serverIds.put(serverId, c.getInt(1));
            }
        }
        c.close();

        return serverIds;
    }

    // Return a mapping local id -> serverId satisfying selection
    public Hashtable<Integer, Integer> getServerIdByLocalId(String selection) {
        Cursor c = db.query(TABLE_PERSON,
                new String[]{COL_SERVER_ID, COL_ID},
                selection,
                null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            return new Hashtable<>();
        }
        Hashtable<Integer, Integer> personIds = new Hashtable<>();
        while (c.moveToNext()) {
            if (c.getPosition() == -1) {
                c.moveToFirst();
            }
            int serverId = c.getInt(0);
            if (serverId != 0) // skip rows without a serverId
            {
                personIds.put(c.getInt(1), serverId);
            }
        }
        c.close();

        return personIds;
    }
}
