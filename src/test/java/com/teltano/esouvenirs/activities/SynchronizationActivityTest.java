/*
 * Robolectric tests for SynchronizationActivity and GetSheetsTask against a local server run by
 * LocalServer. The tests cover a data synchronization that uploads profiles, sessions and personal
 * sheets, a resources synchronization that downloads sheets and media and then applies deletion
 * lists, and a refused synchronization. They also cover a sheets update with no server answering,
 * and how the final server reply maps to an outcome through the EndReply subclass. setUp forgets
 * the app-wide managers so each test gets a fresh serial number and save path. Tests that need
 * other content start a second server on a free port and point at it; tearDown points back at the
 * default port and destroys that process. Because the results come asynchronously, the tests poll
 * preferences or the dialog text with LocalServer.waitFor.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Category;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.server.EsouvenirsConnectionConstants;
import com.teltano.esouvenirs.server.GetSheetsTask;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.activities.MainActivity;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.common.server.Synchronization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The synchronization screen as the welcome screen starts it (autoLaunch, type), against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizationActivityTest {

    private Context context;
    private SharedPreferences sp;
    private ExtractorEsouvenirs extractor;
    /**
     * Set only by tests that start their own server, so tearDown destroys it only when present.
     */
    private Process secondServer;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        context = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // a new start of the app: the welcome screen makes these for its own context
        LocalServer.forget(AppManager.class, "appManager");
        LocalServer.forget(AppResourcesManager.class, "appResourcesManager");
        // A serial number unique to this run; later the device's resources are fetched from the
        // server under this number.
        AppManager.getAppManager(context).setSerialNumber("sync-" + System.nanoTime());
        // The trailing separator lets tests append relative paths such as "images/...".
        Constants.SAVE_PATH = AppResourcesManager.getAppResourcesManager(context).getPathResources() + File.separator;
        extractor = new ExtractorEsouvenirs(context);
        // Each test starts with the guest as the current person; addSheet switches it to each
        // owner.
        Person.currentPerson = new Person("Invité", "Visite", null, Person.sexf);
    }

    @After
    public void tearDown() {
        // Pointing back comes first, so the next test talks to the default server even if this one
        // failed part way.
        LocalServer.pointAt(LocalServer.PORT);
        if (secondServer != null) {
            secondServer.destroy();
        }
    }

    private SynchronizationActivity start(boolean autoLaunch, String type) {
        // With autoLaunch true the work starts by itself once set up; with false the test has to
        // press the begin button in the dialog.
        Intent intent = new Intent(context, SynchronizationActivity.class)
                .putExtra("autoLaunch", autoLaunch).putExtra("type", type);
        return Robolectric.buildActivity(SynchronizationActivity.class, intent).setup().get();
    }

    private static String shownText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString();
    }

    /** The account the sign-up screen creates on the server and stores on the device. */
    private void signIn() throws Exception {
        // A nanoTime pseudonym keeps each run's account distinct; the stored user id must be
        // positive once the account exists.
        String pseudo = "sync" + System.nanoTime();
        LocalServer.createAccount(new Account(pseudo + "@example.org", pseudo, "secret+word", null, true, false, false), sp);
        assertTrue(Account.getUserIdFromSP(sp) > 0);
    }

    private static Sheet sheet(JSONObject json) throws Exception {
        // Fills the three questions and hints before building the sheet.
        return new Sheet(json.put("question1", "Qui ?").put("question2", "Où ?").put("question3", "Quand ?")
                .put("hint1", "a").put("hint2", "b").put("hint3", "c"));
    }

    /** The person adds a sheet with the gallery's picture to the frieze, from the menu. */
    private Sheet addSheet(Person owner, String title, String date) {
        // The current person decides whose frieze the saved sheet joins; each owner has one sheet
        // in these tests, so get(0) is the one just saved.
        Person.currentPerson = owner;
        AddSheetActivity form = AddSheetActivityTest.startFromMenu();
        AddSheetActivityTest.pickFromGallery(form);
        AddSheetActivityTest.type(form, R.id.edit_text, title);
        AddSheetActivityTest.type(form, R.id.date_edit_text, date);
        AddSheetActivityTest.type(form, R.id.edit_text_question_1, "Qui était là ?");
        AddSheetActivityTest.type(form, R.id.edit_text_question_2, "Où était-ce ?");
        AddSheetActivityTest.type(form, R.id.edit_text_question_3, "Quelle saison ?");
        AddSheetActivityTest.click(form, R.id.layout_save_sheet);
        return frieze(owner).get(0);
    }

    private List<Sheet> frieze(Person owner) {
        // Opens the database only for this query and closes it right after, as the other helpers
        // do.
        extractor.open();
        List<Sheet> sheets = extractor.getSheetByFrizeAndPerson(owner);
        extractor.close();
        return sheets;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void dataSynchronizationSendsProfilesSessionsPersonalSheetsAndSessionSheets() throws Exception {
        // a server of its own, whose server ids start where the tablet's local ids do
        int port = LocalServer.freePort();
        // Starts a separate server process on the free port and sends the app's requests to it.
        secondServer = LocalServer.run(port);
        LocalServer.pointAt(port);
        signIn();
        // what the welcome screen stores for two new profiles
        extractor.open();
        Person jeanne = new Person("Jeanne", "Martin", null, Person.sexf);
        // Each profile takes its id from getResidentNumber before it is inserted.
        jeanne.setId(extractor.getResidentNumber());
        extractor.insertPerson(jeanne);
        Person paul = new Person("Paul", "Durand", null, Person.sexm);
        paul.setId(extractor.getResidentNumber());
        extractor.insertPerson(paul);
        // A standard music sheet, found below by its category, for the session to reference beside
        // a personal one.
        extractor.insertSheet(sheet(new JSONObject().put("serverId", 6).put("name", "Le bal musette")
                .put("category", "musique").put("date", "1956").put("resourceName", "audios/bal_musette.wav")
                .put("resourceNameTh", "images/bal_musette_th.png").put("resourceType", "audio").put("type", "S")));
        extractor.close();
        AddSheetActivityTest.allowGallery(context);
        Sheet garden = addSheet(jeanne, "Mon jardin & mes rosiers", "1975");
        Sheet party = addSheet(paul, "La fête du village", "1982");
        // what the session screens store: Jeanne's session over a standard sheet and her own
        extractor.open();
        extractor.insertSession(new Session(jeanne.getId(), "95", "Satisfaction", "Par thème (musique)"));
        // The new session's local id is read back, so its session-sheet rows can point at it.
        int sessionId = extractor.getLastSessionId();
        int standardId = extractor.getSheetsByCategory(new Category("musique")).get(0).getId();
        extractor.insertSessionSheet(new SessionSheet(sessionId, standardId, "30", "true", "Le bal du samedi"));
        extractor.insertSessionSheet(new SessionSheet(sessionId, garden.getId(), "40", "true", "Les tomates"));
        extractor.close();

        // as the menu's update dialog starts it
        SynchronizationActivity activity = start(false, "data");
        // autoLaunch was false, so nothing is sent until the dialog's begin button is clicked; a
        // stored synchroDate marks the end of the run.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_begin_synchro).performClick();
        LocalServer.waitFor(() -> sp.getString("synchroDate", null) != null);

        extractor.open();
        // The server ids the synchronization gave each profile are read back for the checks below.
        jeanne.setServerId(extractor.getPersonById(jeanne.getId()).getServerId());
        paul.setServerId(extractor.getPersonById(paul.getId()).getServerId());
        assertTrue(extractor.getSessionServerIdBySessionId(sessionId) > 0);
        // No session, session-sheet row or personal sheet may be left waiting for a server id.
        assertEquals(0, extractor.getSessionsWithoutServerId().size());
        assertEquals(0, extractor.getSessionsSheetWithoutServerId().size());
        assertEquals(0, extractor.getSheetForServer().size());
        int gardenServerId = extractor.getSheetServerIdBySheetId(garden.getId());
        extractor.close();
        // each personal sheet stays in its own profile's frieze, now under the profile's server id
        assertEquals(Arrays.asList("Mon jardin & mes rosiers"), names(frieze(jeanne)));
        assertEquals(Arrays.asList("La fête du village"), names(frieze(paul)));
        assertTrue(gardenServerId > 0);
        boolean sentWithSheet = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SynchronizationData")) {
            // The trailing "&" makes the match exact: with a garden server id of 12, a request
            // carrying 123 would not match.
            sentWithSheet |= item.msg.contains(EsouvenirsConnectionConstants.PARAM_SERVER_ID_SESSION)
                    && item.msg.contains(EsouvenirsConnectionConstants.PARAM_SERVER_ID_SHEET + gardenServerId + "&");
        }
        assertTrue(sentWithSheet);

        // the account's resources now list the sheet and hold its picture
        Map<String, byte[]> zip = new HashMap<>();
        URL resources = new URL("http://localhost:" + port + "/app?service=getResourcesForApp&serialNumber="
                + AppManager.getAppManager().getSerialNumber());
        try (ZipInputStream in = new ZipInputStream(resources.openStream())) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes reads only the current zip entry, so each entry name maps to its
                // own bytes.
                zip.put(entry.getName(), in.readAllBytes());
            }
        }
        // The file name after the last '/', under which the server lists the picture in "images/".
        String picture = garden.getResourceName().substring(garden.getResourceName().lastIndexOf('/') + 1);
        JSONArray listed = new JSONObject(new String(zip.get("sheets.json"), StandardCharsets.UTF_8))
                .getJSONArray("sheetsPerso");
        // The garden sheet is expected second-last in sheetsPerso, one place before Paul's sheet.
        JSONObject sent = listed.getJSONObject(listed.length() - 2);
        assertEquals("Mon jardin & mes rosiers", sent.getString("name"));
        assertEquals(gardenServerId, sent.getInt("serverId"));
        assertEquals(jeanne.getServerId(), sent.getString("personId"));
        assertEquals("images/" + picture, sent.getString("resourceName"));
        // A non-null bitmap proves the zip holds decodable picture bytes, not just an entry name.
        assertNotNull(BitmapFactory.decodeByteArray(zip.get("images/" + picture), 0, zip.get("images/" + picture).length));

        assertEquals(context.getString(R.string.synchrotermine), shownText());
        // Two seconds of looper time let the screen close itself and report RESULT_SYNCHRO_RES.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.RESULT_SYNCHRO_RES, shadowOf(activity).getResultCode());
    }

    @Test
    public void resourcesSynchronizationImportsTheSheetsThenAppliesTheDeletionLists() throws Exception {
        start(true, "resources");
        LocalServer.waitFor(() -> sp.getString("synchroResDate", null) != null);
        // A finished resources run also records the app's version name.
        assertEquals(AppManager.getAppManager().getVersionName(), sp.getString("current_version_name", null));
        File picture = new File(Constants.SAVE_PATH + "images/flacon_parfum.png");
        assertTrue(picture.exists());
        assertTrue(new File(Constants.SAVE_PATH + "audios/bal_musette.wav").exists());
        // The downloaded sheet list is removed once imported, while the media files stay.
        assertFalse(new File(Constants.SAVE_PATH + "sheets.json").exists());

        extractor.open();
        // The flacon sheet is in both the perfume theme and the 1930s–1940s query, which is why
        // deleting it empties one and shortens the other.
        assertEquals(Arrays.asList("Le flacon de parfum", "Les champs de lavande"),
                names(extractor.getSheetsByCategory(new Category(context.getString(R.string.bd_theme_perfum)))));
        assertEquals(Arrays.asList("Le flacon de parfum", "Le certificat d'études"),
                names(extractor.getSheetsByCategory(new Category(context.getString(R.string.d_1930),
                        context.getString(R.string.d_1940)))));
        extractor.close();

        // a server whose resources only delete a sheet list and the pictures of one sheet
        File content = new File(LocalServer.BUILD_DIR, "sync-test-content-" + System.nanoTime());
        content.mkdirs();
        Files.write(new File(content, "sheetsToDelete.json").toPath(),
                "{\"sheets\":[{\"sheetList\":\"1, 16\"}]}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(content, "mediasToDelete.json").toPath(),
                ("{\"files\":[{\"type\":\"image\",\"file\":\"images/flacon_parfum.png\","
                        + "\"thumbnail\":\"images/flacon_parfum_th.png\"}]}").getBytes(StandardCharsets.UTF_8));
        int port = LocalServer.freePort();
        secondServer = LocalServer.run(port, "--content", content.getAbsolutePath());
        LocalServer.pointAt(port);
        // Clearing the old date makes the next waitFor wait for this run, not pass on the first
        // run's date.
        sp.edit().remove("synchroResDate").commit();

        start(true, "resources");
        LocalServer.waitFor(() -> sp.getString("synchroResDate", null) != null);
        assertFalse(picture.exists());
        assertFalse(new File(Constants.SAVE_PATH + "images/flacon_parfum_th.png").exists());
        // Only the flacon files are listed for deletion, so the lavender picture stays.
        assertTrue(new File(Constants.SAVE_PATH + "images/lavande.png").exists());
        extractor.open();
        assertEquals(0, extractor.getSheetsByCategory(new Category(context.getString(R.string.bd_theme_perfum))).size());
        assertEquals(Arrays.asList("Le certificat d'études"),
                names(extractor.getSheetsByCategory(new Category(context.getString(R.string.d_1930),
                        context.getString(R.string.d_1940)))));
        extractor.close();
    }

    @Test
    public void refusedDataSynchronizationShowsItsErrorAndABackButton() throws Exception {
        // no account on this device: data may not be synchronized
        SynchronizationActivity activity = start(true, "data");
        // Without a signed-in account the run is refused with the resources error text, and no
        // synchroDate is stored.
        LocalServer.waitFor(() -> context.getString(R.string.error_synchro_resources).equals(shownText()));
        assertEquals(null, sp.getString("synchroDate", null));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // On failure the begin button is shown again as a back button, and pressing it finishes
        // the screen.
        Button back = (Button) dialog.findViewById(R.id.button_begin_synchro);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(context.getString(R.string.retour), back.getText().toString());
        back.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sheetsUpdateSurvivesAnUnreachableServerAndKeepsAPictureAnotherSheetUses() throws Exception {
        // no server answers: nothing to apply
        LocalServer.pointAt(LocalServer.freePort());
        LocalServer.finish(new GetSheetsTask(context).execute());

        // two beach sheets share one picture; the server's list deletes one of them
        extractor.open();
        // Two standard sheets share one picture path, so deleting one of them must not delete the
        // file.
        for (int serverId : new int[]{40, 41}) {
            extractor.insertSheet(sheet(new JSONObject().put("serverId", serverId).put("name", "La plage")
                    .put("date", "1960").put("resourceName", "images/plage.png").put("resourceNameTh", "images/plage.png")
                    .put("resourceType", "img").put("type", "S")));
        }
        extractor.close();
        File picture = new File(Constants.SAVE_PATH + "images/plage.png");
        picture.getParentFile().mkdirs();
        // The picture file is created so that its survival can be checked at the end.
        Files.write(picture.toPath(), new byte[]{1});
        File content = new File(LocalServer.BUILD_DIR, "sheets-test-content-" + System.nanoTime());
        content.mkdirs();
        // The server's list marks only sheet 40 with action "D".
        Files.write(new File(content, "sheets.json").toPath(), ("{\"sheetsStandard\":[{\"serverId\":40,\"action\":\"D\","
                + "\"resourceName\":\"images/plage.png\"}],\"sheetsPerso\":[]}").getBytes(StandardCharsets.UTF_8));
        int port = LocalServer.freePort();
        secondServer = LocalServer.run(port, "--content", content.getAbsolutePath());
        LocalServer.pointAt(port);
        LocalServer.finish(new GetSheetsTask(context).execute());
        extractor.open();
        // Sheet 40 no longer has a path, sheet 41 keeps the shared one, and the picture file stays
        // on disk.
        assertNull(extractor.pathNameSheet(40));
        assertEquals("images/plage.png", extractor.pathNameSheet(41));
        extractor.close();
        assertTrue(picture.exists());
    }

    /** A synchronization class the screen can be given (synchroClass): nothing to send, REPLY ends it. */
    public static class EndReply extends Synchronization {
        /**
         * Static, because the screen creates the class itself from the name given in synchroClass;
         * each case sets reply and clears errors before starting the screen.
         */
        static String reply;
        static final List<Integer> errors = new ArrayList<>();

        public EndReply(Context context, SharedPreferences sp, String type) {
            super(context, sp, type);
        }

        @Override
        public void doSynchro(int initialStep) {
        }

        @Override
        public void doAddResult() {
        }

        @Override
        public String endOfSynchro() {
            return reply;
        }

        @Override
        public void onError(int code) {
            // Records each error code, then passes it on so the screen still reacts as it would
            // with the base class.
            errors.add(code);
            super.onError(code);
        }
    }

    @Test
    public void theServerReplyToTheEndOfASynchronizationGivesOneOutcome() throws Exception {
        String error = context.getString(R.string.error_synchro_resources);
        // Each row holds the reply, the number of onError calls expected and the dialog text
        // expected: both failure replies give one error, while maxDownloadsReached gives none and
        // shows the resources-finished text.
        Object[][] replies = {{"{\"error\":\"synchroFailed\"}", 1, error}, {"Service Unavailable", 1, error},
                {"{\"error\":\"maxDownloadsReached\"}", 0, context.getString(R.string.synchrotermine_res)}};
        for (Object[] reply : replies) {
            EndReply.reply = (String) reply[0];
            EndReply.errors.clear();
            Intent intent = new Intent(context, SynchronizationActivity.class).putExtra("autoLaunch", true)
                    .putExtra("type", "resources").putExtra("synchroClass", EndReply.class.getName());
            Robolectric.buildActivity(SynchronizationActivity.class, intent).setup();
            LocalServer.waitFor(() -> reply[2].equals(shownText()));
            // The reply is the assertion message, so a failure names its row.
            assertEquals((String) reply[0], reply[1], EndReply.errors.size());
        }
    }

    private static List<String> names(List<Sheet> sheets) {
        // Names in list order, for comparing against expected lists.
        String[] names = new String[sheets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = sheets.get(i).getName();
        }
        return Arrays.asList(names);
    }
}
