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

import java.util.ArrayList;
import java.util.HashMap;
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
        Person.currentPerson = null;
    }

    private Person storeProfile(String firstname, String name) {
        Extractor extractor = new Extractor(context).open();
        Person person = new Person(firstname, name, null, Person.sexf);
        person.setBirthdate("1938-05-02");
        person.setId(extractor.getResidentNumber());
        extractor.insertPerson(person);
        extractor.close();
        return person;
    }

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
        assertNotNull(extractor.getResidentWithNameFirstname("o'neil", "PAUL"));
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
        storeSheet(1, "Musique", "1955");

        extractorEsouvenirs.open();
        List<Sheet> music = extractorEsouvenirs.getSheetsByCategory(new Category("Musique"));
        List<Sheet> sixties = extractorEsouvenirs.getSheetsByCategory(new Category("1960", "1970"));
        extractorEsouvenirs.close();
        assertEquals(2, music.size());
        assertEquals("1955-00-00", music.get(0).getDate());
        assertEquals(2, sixties.size());
        assertEquals(3, sixties.get(0).getServerId());
    }

    @Test
    public void sessionWithItsSheetsIsReadBackByTheStatistics() throws Exception {
        Person.currentPerson = storeProfile("Jeanne", "Martin");
        storeSheet(1, "Musique", "1955");
        storeSheet(2, "Cinéma", "1968");

        extractorEsouvenirs.open();
        extractorEsouvenirs.insertSession(new Session(Person.currentPerson.getId(), "120", "3", "theme"));
        int sessionId = extractorEsouvenirs.getLastSessionId();
        extractorEsouvenirs.insertSessionSheet(new SessionSheet(sessionId, 2, "60", "false", ""));
        extractorEsouvenirs.insertSessionSheet(new SessionSheet(sessionId, 1, "60", "true", "Mon père"));

        ArrayList<Session> sessions = extractorEsouvenirs.getSessionsForCurrentPerson();
        ArrayList<SessionSheet> sheets = extractorEsouvenirs.getSessionSheetsBySessionId(sessionId);
        SessionSheet revisited = extractorEsouvenirs.getSessionSheetBySessionIdAndSheetId(sessionId, 1);
        ArrayList<HashMap<Sheet, Integer>> liked = extractorEsouvenirs.getTopLikedSheets();
        ArrayList<HashMap<String, Float>> views = extractorEsouvenirs.getCategoryViewsPercentages();
        ArrayList<HashMap<Float, Float>> decades = extractorEsouvenirs.getDecadeLikePercentages();
        extractorEsouvenirs.close();

        assertEquals(1, sessions.size());
        assertEquals(2, sheets.size());
        assertEquals("Mon père", sheets.get(1).getLegend());
        assertEquals("Mon père", revisited.getLegend());
        assertEquals(1, liked.size());
        assertEquals("Fiche 1", liked.get(0).keySet().iterator().next().getName());
        assertEquals(2, views.size());
        assertEquals(50f, views.get(0).values().iterator().next(), 0.01f);
        assertEquals(100f, decades.get(0).get(1950f), 0.01f);
    }
}
