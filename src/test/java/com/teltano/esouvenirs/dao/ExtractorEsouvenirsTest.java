/*
 * Robolectric tests of the local database layer: ExtractorEsouvenirs for sheets and sessions, and
 * the shared Extractor for person profiles. setUp runs before each test and clears
 * Person.currentPerson. Each helper opens a connection, inserts and closes, so later queries read
 * only what was committed. The tests check that profiles are found by id and by name regardless of
 * case, that sheets are found by theme or by decade, that unsent sheets are updated and deleted
 * one at a time, and that session rows stay tied to their session.
 */
package com.teltano.esouvenirs.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.teltano.esouvenirs.model.Category;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtractorEsouvenirsTest {

    private Context context;
    private ExtractorEsouvenirs extractorEsouvenirs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the welcome screen opens the esouvenirs database first, so that its tables exist
        extractorEsouvenirs = new ExtractorEsouvenirs(context);
        extractorEsouvenirs.open();
        extractorEsouvenirs.close();
        // currentPerson is a static field, so it is reset here; the tests that query per person
        // assign it after storing a profile.
        Person.currentPerson = null;
    }

    /**
     * Each call uses its own Extractor connection. The id comes from getResidentNumber before the
     * insert, and the returned Person carries that id so tests can look it up again.
     */
    private Person storeProfile(String firstname, String name) {
        Extractor extractor = new Extractor(context).open();
        Person person = new Person(firstname, name, null, Person.sexf);
        person.setBirthdate("1938-05-02");
        person.setId(extractor.getResidentNumber());
        extractor.insertPerson(person);
        extractor.close();
        return person;
    }

    /**
     * The name is "Fiche " followed by serverId, so tests can tell rows apart by name. serverId 0
     * marks a sheet that has not been sent yet.
     */
    private Sheet storeSheet(int serverId, String category, String date) throws Exception {
        JSONObject json = new JSONObject().put("serverId", serverId).put("name", "Fiche " + serverId)
                .put("category", category).put("date", date).put("question1", "Qui ?").put("question2", "Où ?")
                .put("question3", "Quand ?").put("hint1", "a").put("hint2", "b").put("hint3", "c")
                .put("resourceName", "images/" + serverId + ".png").put("resourceNameTh", "images/" + serverId + ".png")
                .put("resourceType", "img").put("type", "S");
        Sheet sheet = new Sheet(json);
        extractorEsouvenirs.open();
        extractorEsouvenirs.insertSheet(sheet);
        extractorEsouvenirs.close();
        return sheet;
    }

    @Test
    public void profileIsStoredFoundAgainAndDuplicatesAreFoundByNameAndFirstName() {
        storeProfile("Jeanne", "Martin");
        // The apostrophe checks that a quote in a name survives both the insert and the lookups.
        Person second = storeProfile("Paul", "O'Neil");

        extractorEsouvenirs.open();
        Person found = extractorEsouvenirs.getPersonById(second.getId());
        List<String> pseudos = extractorEsouvenirs.getAllPersonPseudo();
        extractorEsouvenirs.close();
        assertEquals("Paul", found.getFirstName());
        assertEquals("O'Neil", found.getName());
        assertEquals("1938-05-02", found.getBirthdateStrFormatDatabase(context));
        assertEquals(2, pseudos.size());

        Extractor extractor = new Extractor(context).open();
        // Case differs from the stored "O'Neil"/"Paul" and the row is still found, so the match
        // ignores case.
        assertNotNull(extractor.getResidentWithNameFirstname("o'neil", "PAUL"));
        // The name of one profile and the first name of the other give no result: both must belong
        // to the same row.
        assertNull(extractor.getResidentWithNameFirstname("Martin", "Paul"));
        assertEquals(2, extractor.getPseudos().length);
        extractor.close();
    }

    @Test
    public void sheetsAreFoundByThemeAndByDecade() throws Exception {
        Person.currentPerson = storeProfile("Jeanne", "Martin");
        storeSheet(1, "Musique", "1955");
        storeSheet(2, "Musique", "1968-04");
        storeSheet(3, "Cinéma", "1962-01-01");
        // Sheet 1 is stored twice, but the music count below stays at 2, so the repeated serverId
        // adds no row.
        storeSheet(1, "Musique", "1955");

        extractorEsouvenirs.open();
        List<Sheet> music = extractorEsouvenirs.getSheetsByCategory(new Category("Musique"));
        // The 1960–1970 range holds 1968-04 and 1962-01-01 but not 1955.
        List<Sheet> sixties = extractorEsouvenirs.getSheetsByCategory(new Category("1960", "1970"));
        extractorEsouvenirs.close();
        assertEquals(2, music.size());
        // The year-only date "1955" comes back padded as "1955-00-00".
        assertEquals("1955-00-00", music.get(0).getDate());
        assertEquals(2, sixties.size());
        // The 1962 sheet is expected before the 1968 one.
        assertEquals(3, sixties.get(0).getServerId());
    }

    @Test
    public void aSheetNotYetSentIsUpdatedAndDeletedAloneAmongTheOthers() throws Exception {
        storeSheet(0, null, "1975");
        storeSheet(0, null, "1982");
        extractorEsouvenirs.open();
        List<Sheet> notSent = extractorEsouvenirs.getSheetForServer();
        Sheet garden = notSent.get(0);
        garden.setName("Mon jardin");
        extractorEsouvenirs.updateSheet(garden);
        assertEquals("Mon jardin", extractorEsouvenirs.getSheetById(garden.getId()).getName());
        // The other unsent sheet still has its original name, so updateSheet changed only the row
        // with garden's id.
        assertEquals("Fiche 0", extractorEsouvenirs.getSheetById(notSent.get(1).getId()).getName());
        extractorEsouvenirs.deleteSheet(garden, false);
        assertEquals(1, extractorEsouvenirs.getSheetForServer().size());
        extractorEsouvenirs.close();
    }

    @Test
    public void sessionIsStoredWithItsSheetsAndARevisitedPageFindsItsOwnRow() {
        Person.currentPerson = storeProfile("Jeanne", "Martin");
        extractorEsouvenirs.open();
        extractorEsouvenirs.insertSession(new Session(Person.currentPerson.getId(), "120", "3", "theme"));
        // This is the id of the session just inserted; the session-sheet rows below use it.
        int sessionId = extractorEsouvenirs.getLastSessionId();
        // rows stored in another order than the sheets' ids, as a session visits them
        extractorEsouvenirs.insertSessionSheet(new SessionSheet(sessionId, 2, "60", "false", ""));
        extractorEsouvenirs.insertSessionSheet(new SessionSheet(sessionId, 1, "60", "true", "Mon père"));
        assertEquals(1, extractorEsouvenirs.getSessionsForCurrentPerson().size());
        assertEquals(2, extractorEsouvenirs.getSessionSheetsBySessionId(sessionId).size());
        // Sheet 1 was inserted second, yet the lookup returns its legend, so it matches on both
        // ids and does not take the first row of the session.
        assertEquals("Mon père", extractorEsouvenirs.getSessionSheetBySessionIdAndSheetId(sessionId, 1).getLegend());
        extractorEsouvenirs.close();
    }
}
