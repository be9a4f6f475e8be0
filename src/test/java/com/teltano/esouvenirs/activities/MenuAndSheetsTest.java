/*
 * Robolectric tests of the main menu (ChoiceActivity) and the screens, dialogs and tutorials it
 * opens, each test starting from what startApp sets up. startApp rebuilds the platform singletons,
 * marks the device as subscribed in the default preferences, empties SheetActivity's static sheet
 * lists, loads every standard and personal sheet of sheets.json into the local database, and makes
 * a stored profile the current person. The tests then drive the screens through the helpers
 * imported from SheetGridTest. They check texts, started intents, finishing state, toasts, dialogs
 * and stored preferences. Because setUp runs startApp again before every test, changes a test
 * makes stay within that test: the profile's server id, the AppManager mode, the subscription
 * state.
 */
package com.teltano.esouvenirs.activities;

import static com.teltano.esouvenirs.activities.SheetGridTest.click;
import static com.teltano.esouvenirs.activities.SheetGridTest.clickInDialog;
import static com.teltano.esouvenirs.activities.SheetGridTest.filter;
import static com.teltano.esouvenirs.activities.SheetGridTest.grid;
import static com.teltano.esouvenirs.activities.SheetGridTest.gridView;
import static com.teltano.esouvenirs.activities.SheetGridTest.menu;
import static com.teltano.esouvenirs.activities.SheetGridTest.names;
import static com.teltano.esouvenirs.activities.SheetGridTest.open;
import static com.teltano.esouvenirs.activities.SheetGridTest.shownStep;
import static com.teltano.esouvenirs.activities.SheetGridTest.started;
import static com.teltano.esouvenirs.activities.SheetGridTest.string;
import static com.teltano.esouvenirs.activities.SheetGridTest.strings;
import static com.teltano.esouvenirs.activities.SheetGridTest.text;
import static com.teltano.esouvenirs.activities.SheetGridTest.tour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brimevel.platform.AppManager;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.activities.UpdateAppActivity;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.SubscribeAndAddAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The main menu (ChoiceActivity) and what it opens: the decade and theme choices, the sheet grid
 * of each kind of session, its dialogs and the tutorials, as a connected profile of a subscribed
 * device sees them. The sheets are the replacement server's content, stored as a resources
 * synchronization stores them. The grid's own jobs and rules are in SheetGridTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class MenuAndSheetsTest {

    /**
     * The application context, which startApp also uses, so sp reads the same default preferences
     * startApp writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The profile startApp made current; tests compare it with Person.currentPerson or change its
     * server id in place.
     */
    private Person person;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so static state left by an earlier test (current person, sheet
        // lists, managers) is replaced.
        person = startApp();
    }

    /** A new start of the app on a subscribed device, with the welcome screen's profile connected. */
    static Person startApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the subscription keys at once, before the managers below are made again,
        // so a new AppManager is created only after they are stored.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("subscriptionState", "OK")
                .putString("endSubscription", "2099-12-31").putString("mode", "subscription")
                .putString("type", "HOME").commit();
        // what the welcome screen makes, and the grid's lists, start afresh
        LocalServer.forget(AppManager.class, "appManager");
        LocalServer.forget(AppResourcesManager.class, "appResourcesManager");
        LocalServer.forget(SubscribeAndAddAccount.class, "subscribeAndAddAccount");
        // Creates the AppManager for this context again, after forget dropped the previous one.
        AppManager.getAppManager(context);
        // Later code builds media paths by appending a resource name to SAVE_PATH, hence the
        // trailing separator.
        Constants.SAVE_PATH = AppResourcesManager.getAppResourcesManager(context).getPathResources() + File.separator;
        // These lists are static on SheetActivity and outlive a test, so each is emptied or a grid
        // could show a previous test's sheets.
        for (List<Sheet> list : Arrays.asList(SheetActivity.sheets, SheetActivity.sheetsPictures,
                SheetActivity.sheetsMusics, SheetActivity.sheetsFilms)) {
            list.clear();
        }
        // open() returns the extractor itself, which allows the chained call.
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context).open();
        // The path is relative to the working directory of the test run; UTF-8 keeps the accented
        // sheet names intact.
        JSONObject content = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/content/sheets.json").toPath()), StandardCharsets.UTF_8));
        // Both the standard and the personal sheets are inserted, as a resources synchronization
        // would store them.
        for (String key : new String[]{"sheetsStandard", "sheetsPerso"}) {
            JSONArray list = content.getJSONArray(key);
            for (int i = 0; i < list.length(); i++) {
                extractor.insertSheet(new Sheet(list.getJSONObject(i)));
            }
        }
        // server id 1 owns the personal sheet
        Person person = new Person("Jeanne", "Martin", null, Person.sexf);
        person.setBirthdate("1938-05-02");
        // The local id comes from the database before the profile is inserted under it.
        person.setId(extractor.getResidentNumber());
        person.setServerId("1");
        extractor.insertPerson(person);
        extractor.close();
        // Made current and static, so every screen started afterwards greets and filters by this
        // profile.
        Person.currentPerson = person;
        return person;
    }

    @Test
    public void menuGreetsTheProfileAndADecadeShowsItsSheets() {
        // The greeting joins the first and last name given to the Person above.
        assertEquals("Bonjour Jeanne Martin !", text(menu(), R.id.user));
        SheetActivity grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        // The fourth decade button gives a title with 1960, and the grid lists that decade's three
        // sheets in this order.
        assertEquals("Par décennie (1960)", text(grid, R.id.text_view_grid_sheet_type_session));
        assertEquals(Arrays.asList("La séance de cinéma", "Le musée", "Le premier pas sur la Lune"), names(gridView(grid)));
        // Back from the grid goes to the decade chooser, not straight to the menu.
        grid.onBackPressed();
        started(grid, DecadeActivity.class);
    }

    @Test
    public void aThemeShowsItsSheets() {
        SheetActivity grid = grid(R.id.theme_btn, ThemeActivity.class, R.id.theme6_btn);
        assertEquals("Par thème (Musique)", text(grid, R.id.text_view_grid_sheet_type_session));
        assertEquals(Arrays.asList("Le bal musette", "La chanson de l'été"), names(gridView(grid)));
        grid.onBackPressed();
        // From the themes, back returns to the menu: the grid and the chooser each step back one
        // screen.
        ThemeActivity themes = open(ThemeActivity.class, started(grid, ThemeActivity.class));
        themes.onBackPressed();
        started(themes, ChoiceActivity.class);
    }

    @Test
    public void tastesShowTheSheetsTheProfileLiked() {
        ChoiceActivity menu = menu();
        click(menu, R.id.taste_btn);
        // With no session stored for the profile, the tastes button shows a toast and starts
        // nothing.
        assertEquals(string(R.string.any_sheet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // a session where the profile liked the first sheet and not the second
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context).open();
        extractor.insertSession(new Session(person.getId(), "95", "Satisfaction", "Par thème (Musique)"));
        // The id of the session just inserted links the two session sheets below to it.
        int session = extractor.getLastSessionId();
        // Sheet 6 is marked "true" (liked) and sheet 11 "false"; the grid below lists only the
        // liked one.
        extractor.insertSessionSheet(new SessionSheet(session, 6, "30", "true", "Le bal du samedi"));
        extractor.insertSessionSheet(new SessionSheet(session, 11, "20", "false", ""));
        extractor.close();
        click(menu, R.id.taste_btn);
        SheetActivity grid = open(SheetActivity.class, started(menu, SheetActivity.class));
        assertEquals(string(R.string.byTaste), text(grid, R.id.text_view_grid_sheet_type_session));
        assertEquals(Arrays.asList("Le bal musette"), names(gridView(grid)));
        // Home goes to the menu and clears the static session type the grid was opened with.
        click(grid, R.id.home_btn);
        started(grid, ChoiceActivity.class);
        assertNull(ChoiceActivity.typeSession);
    }

    @Test
    public void friezeShowsTheProfilesOwnSheetsAndOpensTheAddScreens() {
        ChoiceActivity menu = menu();
        click(menu, R.id.frieze_of_life_btn);
        SheetActivity grid = open(SheetActivity.class, started(menu, SheetActivity.class));
        // Server id 1 owns the personal sheet, so the frieze lists it, and the explanation stays
        // hidden.
        assertEquals(Arrays.asList("Mon mariage"), names(gridView(grid)));
        assertEquals(View.GONE, grid.findViewById(R.id.frize_explanation).getVisibility());
        // The web button starts an ACTION_VIEW intent, and the add button starts AddSheetActivity
        // marked to return to the main menu, finishing the grid.
        click(grid, R.id.fab_web);
        assertEquals(Intent.ACTION_VIEW, shadowOf(grid).getNextStartedActivity().getAction());
        click(grid, R.id.fab_tab);
        assertTrue(started(grid, AddSheetActivity.class).getExtras().getBoolean("toMainMenu"));
        assertTrue(grid.isFinishing());
        // the frieze's sheets don't stay in the next grid's filter
        SheetActivity perfumes = grid(R.id.theme_btn, ThemeActivity.class, R.id.theme1_btn);
        // A theme grid opened after the frieze lists only the theme's standard sheets after this
        // filter, with no personal sheet left in it.
        filter(perfumes, 1);
        assertEquals(Arrays.asList("Le flacon de parfum", "Les champs de lavande"), names(gridView(perfumes)));

        // a profile with no personal sheet: the explanation and its two buttons
        person.setServerId("2");
        menu = menu();
        click(menu, R.id.frieze_of_life_btn);
        grid = open(SheetActivity.class, started(menu, SheetActivity.class));
        // An empty frieze shows the explanation with its own two buttons in place of the floating
        // action menu.
        assertEquals(0, gridView(grid).getCount());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.frize_explanation).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.floating_actions_menu).getVisibility());
        click(grid, R.id.web_btn);
        assertEquals(Intent.ACTION_VIEW, shadowOf(grid).getNextStartedActivity().getAction());
        click(grid, R.id.add_sheet_btn);
        assertTrue(started(grid, AddSheetActivity.class).getExtras().getBoolean("toMainMenu"));
    }

    @Test
    public void consultSessionsOpensTheProfilesHistory() {
        ChoiceActivity menu = menu();
        click(menu, R.id.dp_btn);
        clickInDialog(R.id.consultSession);
        // Consulting the history starts DataActivity with no extras and finishes the menu.
        assertNull(started(menu, DataActivity.class).getExtras());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void selectionModeSettingIsStored() {
        ChoiceActivity menu = menu();
        click(menu, R.id.dp_btn);
        clickInDialog(R.id.settings);
        Dialog settings = ShadowDialog.getLatestDialog();
        // With no "parameters" stored, the settings dialog checks multiple choice.
        assertTrue(((RadioButton) settings.findViewById(R.id.multiple_choice)).isChecked());
        click(settings.findViewById(R.id.simple_choice));
        click(settings.findViewById(R.id.button_confirm));
        assertFalse(settings.isShowing());
        // Confirm stores "simpleChoice" under "parameters", closes the dialog and shows the save
        // toast.
        assertEquals("simpleChoice", sp.getString("parameters", null));
        assertEquals(string(R.string.save_choice), ShadowToast.getTextOfLatestToast());

        // opened again: the stored choice is checked, and cancel stores nothing
        menu = menu();
        click(menu, R.id.dp_btn);
        clickInDialog(R.id.settings);
        settings = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) settings.findViewById(R.id.simple_choice)).isChecked());
        click(settings.findViewById(R.id.multiple_choice));
        // Cancel after changing the radio button leaves the stored value as it was.
        click(settings.findViewById(R.id.button_cancel));
        assertEquals("simpleChoice", sp.getString("parameters", null));
    }

    @Test
    public void disconnectClearsTheProfileAndLeavesTheMenu() {
        ChoiceActivity menu = menu();
        click(menu, R.id.dcx_btn);
        // "No" keeps the profile and the menu; back then asks the same question again.
        clickInDialog(R.id.no);
        assertEquals(person, Person.currentPerson);
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        clickInDialog(R.id.yes);
        // "Yes" clears the current person and finishes the menu.
        assertNull(Person.currentPerson);
        // nothing is started: the welcome screen, which opened the menu, shows again
        assertTrue(menu.isFinishing());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void updateDialogButtonsStartTheirScreens() {
        ChoiceActivity menu = menu();
        click(menu, R.id.sync_btn);
        // Each sync_btn click opens the update dialog again, since each button of it starts a
        // screen.
        clickInDialog(R.id.updateApp);
        started(menu, UpdateAppActivity.class);
        click(menu, R.id.sync_btn);
        clickInDialog(R.id.updateRes);
        Intent resources = started(menu, SynchronizationActivity.class);
        assertEquals("resources", resources.getStringExtra("type"));
        // The default true means a false here proves the extra was set to false.
        assertFalse(resources.getBooleanExtra("autoLaunch", true));
        click(menu, R.id.sync_btn);
        clickInDialog(R.id.syncroProfils);
        assertEquals("data", started(menu, SynchronizationActivity.class).getStringExtra("type"));

        // in visit mode no synchronization starts
        AppManager.getAppManager().setMode("visit");
        click(menu, R.id.sync_btn);
        clickInDialog(R.id.syncroProfils);
        assertEquals(string(R.string.no_synchro_in_visit_mode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The dialog is still open after the toast, so its tutorial button is clicked without
        // opening it again.
        clickInDialog(R.id.tuto_btn);
        started(menu, TutoSynchroActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void withoutSubscriptionTheSheetButtonsOfferToSubscribe() throws Exception {
        // The manager is made again after EXPIRED is stored, for the next screens to see the new
        // state.
        sp.edit().putString("subscriptionState", "EXPIRED").commit();
        LocalServer.forget(AppManager.class, "appManager");
        AppManager.getAppManager(context);
        ChoiceActivity menu = menu();
        for (int button : new int[]{R.id.decade_btn, R.id.theme_btn, R.id.taste_btn, R.id.frieze_of_life_btn}) {
            click(menu, button);
            // Each sheet button shows the "subscribe" dialog fragment in place of starting a
            // screen.
            DialogFragment subscribe = (DialogFragment) menu.getFragmentManager().findFragmentByTag("subscribe");
            assertNotNull(subscribe);
            assertNull(shadowOf(menu).getNextStartedActivity());
            subscribe.dismiss();
            // Dismissing a DialogFragment commits its removal on the main looper; idling runs it
            // before the next button is tried.
            ShadowLooper.idleMainLooper();
        }
        assertFalse(menu.isFinishing());
    }

    @Test
    public void menuTutorialShowsItsStepsInTurnAndBackStopsIt() {
        ChoiceActivity menu = menu();
        click(menu, R.id.tuto_btn);
        // The tour shows its eight steps in this order.
        assertEquals(strings(R.string.tutorial_decade, R.string.tutorial_frieze, R.string.tutorial_theme,
                R.string.tutorial_taste, R.string.tutorial_personal_data, R.string.tutorial_synchro,
                R.string.tutorial_cancel, R.string.tutorial_tuto), tour(menu));
        // A second click starts the tour again; back removes the shown step and opens no
        // disconnect dialog.
        click(menu, R.id.tuto_btn);
        assertNotNull(shownStep(menu));
        menu.onBackPressed();
        assertNull(shownStep(menu));
        // without asking to disconnect
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateTutorialToursTheUpdateDialogThenExplainsEachButton() {
        TutoSynchroActivity tuto = open(TutoSynchroActivity.class, new Intent(context, TutoSynchroActivity.class));
        assertEquals(strings(R.string.tutorial_update_app, R.string.tutorial_update_sheets, R.string.tutorial_synchro_data,
                R.string.tutorial_tuto, R.string.tutorial_leave_dialog, R.string.tutorial_back), tour(tuto));
        // After the tour, a tap on one button explains only that button.
        click(tuto, R.id.updateRes);
        assertEquals(strings(R.string.tutorial_update_sheets), tour(tuto));
        // Home from this tutorial goes to the welcome screen, not the menu.
        click(tuto, R.id.home_btn);
        started(tuto, WelcomeActivity.class);
        assertTrue(tuto.isFinishing());
    }

    @Test
    public void pictureTutorialShowsSixSlidesThenLeavesForTheWelcomeScreen() {
        ScreenSlideTuto tuto = open(ScreenSlideTuto.class, new Intent(context, ScreenSlideTuto.class));
        ViewPager pager = (ViewPager) tuto.findViewById(R.id.pager);
        // The pager holds six slides; moving to index 5 shows the last one.
        assertEquals(6, pager.getAdapter().getCount());
        pager.setCurrentItem(5);
        // Idling lets the pager build the page for the new position before its child is read.
        ShadowLooper.idleMainLooper();
        View last = pager.getChildAt(5);
        ImageView picture = (ImageView) last.findViewById(R.id.img_view_sheet);
        // The last slide shows the tuto6 picture.
        assertEquals(R.drawable.tuto6, shadowOf(picture.getDrawable()).getCreatedFromResId());
        click(last.findViewById(R.id.exit_btn));
        // "No" keeps the tutorial open; back then asks again, and "yes" leaves for the welcome
        // screen.
        clickInDialog(R.id.no);
        assertFalse(tuto.isFinishing());
        tuto.onBackPressed();
        clickInDialog(R.id.yes);
        started(tuto, WelcomeActivity.class);
        assertTrue(tuto.isFinishing());
    }
}
