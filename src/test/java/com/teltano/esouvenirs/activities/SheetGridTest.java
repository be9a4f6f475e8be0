/*
 * Robolectric tests that walk from the menu through a decade or theme screen to the sheet grid.
 * They check the grid's filter spinner, the simple and multiple choice modes, its guided tour, and
 * the visit counter kept in default preferences under number_sheet_visited. Each test reopens the
 * grid through grid(), which follows every started intent by hand and checks that the screen it
 * left is finishing. Every click or tap is followed by idling the main looper, so posted work has
 * run before anything is asserted. The static helpers are package-visible so that other test
 * classes in this package can drive the same screens.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The sheet grid (SheetActivity) as the menu opens it: filter, simple and multiple choice, its
 * tutorial, then the rules the sessions it starts rest on (the visit allowance, the end of a
 * filtered list). Also holds the screen helpers MenuAndSheetsTest uses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SheetGridTest {

    /**
     * sp is the application's default preferences, so a test can preset the visit counter before
     * opening a grid and read it back after a session starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        // Called before each test so every test starts from the app state prepared there;
        // MenuAndSheetsTest uses the same entry point.
        MenuAndSheetsTest.startApp();
    }

    @Test
    public void filterShowsOnlyTheSheetsOfTheChosenType() {
        SheetActivity grid = grid(R.id.theme_btn, ThemeActivity.class, R.id.theme3_btn);
        GridView view = gridView(grid);
        // Spinner positions are 0 all, 1 pictures, 2 musics, 3 films. Here pictures keep two of
        // the theme's sheets, musics none and films the other two, and "all" brings back all four
        // (2 + 0 + 2).
        filter(grid, 1);
        assertEquals(Arrays.asList("La Libération de Paris", "L'arrivée de l'euro"), names(view));
        filter(grid, 2);
        assertEquals(0, view.getCount());
        filter(grid, 3);
        assertEquals(Arrays.asList("Le premier pas sur la Lune", "La coupe du monde de football"), names(view));
        filter(grid, 0);
        assertEquals(4, view.getCount());
    }

    @Test
    public void simpleChoiceStartsASessionWithUpToFiveSheetsFromTheTappedOne() throws Exception {
        // With simpleChoice set, a single tap starts a session at once, which is why the title,
        // start button and selection counter are checked first.
        sp.edit().putString("parameters", "simpleChoice").commit();
        // Three more sheets of the same category bring the theme grid to seven, so the five-sheet
        // cap below is reached before the list ends.
        addSheet(101, "Le couronnement", "grands_evenements", "1953-06", "img_h");
        addSheet(102, "Mai 68", "grands_evenements", "1968-05", "img_h");
        addSheet(103, "La chute du mur", "grands_evenements", "1989-11", "video");
        SheetActivity grid = grid(R.id.theme_btn, ThemeActivity.class, R.id.theme3_btn);
        assertEquals(string(R.string.selecte_one_sheet), text(grid, R.id.text_view_grid_sheet_title));
        assertEquals(View.GONE, grid.findViewById(R.id.btn_start).getVisibility());
        assertEquals(View.GONE, grid.findViewById(R.id.text_view_nb_selected_sheet).getVisibility());
        // Tapping position 1 of the seven gives positions 1 to 5 in grid order; the sheets at
        // positions 0 and 6 stay out.
        tap(gridView(grid), 1);
        assertEquals(Arrays.asList("Le couronnement", "Mai 68", "Le premier pas sur la Lune", "La chute du mur",
                "La coupe du monde de football"), session(grid));

        // in a filtered grid the session stops at the end of the filtered list
        grid = grid(R.id.theme_btn, ThemeActivity.class, R.id.theme3_btn);
        // Films now list three sheets, since the added "video" sheet joins the two films. Tapping
        // position 1 can only reach positions 1 and 2, so the session holds two sheets, not five.
        filter(grid, 3);
        tap(gridView(grid), 1);
        assertEquals(Arrays.asList("La chute du mur", "La coupe du monde de football"), session(grid));
    }

    @Test
    public void multipleChoiceSelectsSheetsThenStartsTheSessionWithThem() {
        // simpleChoice is not set here, so taps toggle a selection and the start button begins the
        // session.
        SheetActivity grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        GridView view = gridView(grid);
        tap(view, 0);
        tap(view, 2);
        // The counter shows the selection count before its label; each selected cell shows its
        // check icon.
        assertEquals("2 " + string(R.string.number_selected_sheet), text(grid, R.id.text_view_nb_selected_sheet));
        assertEquals(View.VISIBLE, view.getChildAt(2).findViewById(R.id.icon_check).getVisibility());
        // A second tap on the same position clears it: its check icon hides and the count drops
        // from 2 to 1.
        tap(view, 0);
        assertEquals(View.GONE, view.getChildAt(0).findViewById(R.id.icon_check).getVisibility());
        assertEquals("1 " + string(R.string.number_selected_sheet), text(grid, R.id.text_view_nb_selected_sheet));
        click(grid, R.id.btn_start);
        assertEquals(Arrays.asList("Le premier pas sur la Lune"), session(grid));
        // Starting a session adds its size to the stored visit counter, so one selected sheet
        // gives 1.
        assertEquals(1, sp.getInt(string(R.string.number_sheet_visited), 0));
    }

    @Test
    public void gridTutorialShowsItsStepsInTurn() {
        SheetActivity grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        // tour() dismisses each showcase step in turn, so the list holds the four step texts in
        // the order shown.
        click(grid, R.id.tuto_btn);
        assertEquals(strings(R.string.tutorial_nbSheetsSelected, R.string.tutorial_spinner, R.string.tutorial_start,
                R.string.tutorial_home), tour(grid));
    }

    @Test
    public void sessionsTakeSheetsWithinTheVisitAllowance() {
        SheetActivity grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        // With nothing selected, the start button makes the session from the grid itself, three
        // sheets here, and the counter is raised by three.
        click(grid, R.id.btn_start);
        assertEquals(Arrays.asList("La séance de cinéma", "Le musée", "Le premier pas sur la Lune"), session(grid));
        assertEquals(3, sp.getInt(string(R.string.number_sheet_visited), 0));

        // two sheets left to visit: a selection of three is refused, one of two starts
        sp.edit().putInt(string(R.string.number_sheet_visited), 18).commit();
        grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        GridView view = gridView(grid);
        tap(view, 0);
        tap(view, 1);
        tap(view, 2);
        click(grid, R.id.btn_start);
        // With 18 visited, the toast's quantity and argument are both 2, so the allowance is 20 in
        // all and three selected sheets exceed it.
        assertEquals(context.getResources().getQuantityString(R.plurals.max_current_sheet_selection, 2, 2),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid).getNextStartedActivity());
        // A refused start leaves the counter untouched and starts no screen.
        assertEquals(18, sp.getInt(string(R.string.number_sheet_visited), 0));
        // Untapping position 2 leaves two selected sheets, which fit: 18 + 2 reaches exactly 20.
        tap(view, 2);
        click(grid, R.id.btn_start);
        assertEquals(Arrays.asList("La séance de cinéma", "Le musée"), session(grid));
        assertEquals(20, sp.getInt(string(R.string.number_sheet_visited), 0));

        // two left and nothing selected: two different sheets of the grid, at random
        sp.edit().putInt(string(R.string.number_sheet_visited), 18).commit();
        grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        List<String> shown = names(gridView(grid));
        click(grid, R.id.btn_start);
        List<String> taken = session(grid);
        // A set of size 2 proves the two random picks differ, and containsAll proves both come
        // from the grid.
        assertEquals(2, new HashSet<>(taken).size());
        assertTrue(shown.containsAll(taken));
        assertEquals(20, sp.getInt(string(R.string.number_sheet_visited), 0));

        // none left: the session is refused
        grid = grid(R.id.decade_btn, DecadeActivity.class, R.id.decade4_btn);
        // The counter is still at 20 from the previous block, so no sheet is left to visit.
        click(grid, R.id.btn_start);
        assertEquals(context.getResources().getQuantityString(R.plurals.max_sheets_already_visited, 20, 20),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(grid).getNextStartedActivity());
        // A refused session keeps the grid open, unlike a started one, which finishes it.
        assertFalse(grid.isFinishing());
    }

    /**
     * Inserts a standard sheet ("S") straight into the local database, opening and closing the
     * extractor around the insert; the resource paths are fixed for every sheet added this way.
     */
    private void addSheet(int serverId, String name, String category, String date, String resourceType) throws Exception {
        ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(context).open();
        extractor.insertSheet(new Sheet(new JSONObject().put("serverId", serverId).put("name", name)
                .put("category", category).put("date", date).put("resourceType", resourceType).put("type", "S")
                .put("resourceName", "images/liberation.png").put("resourceNameTh", "images/liberation_th.png")));
        extractor.close();
    }

    private static void tap(GridView grid, int position) {
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted; position is passed as both the position and the id of the click.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The sheets of the session the grid started. */
    private static List<String> session(Activity grid) {
        // The session screen must get a positive beginSession value, and the grid must be
        // finishing once it starts one.
        Intent next = started(grid, ScreenSlideSheet.class);
        assertTrue(next.getLongExtra("beginSession", 0) > 0);
        assertTrue(grid.isFinishing());
        List<String> names = new ArrayList<>();
        // Sheets travel as a Parcelable list and come back in the order the grid sent them.
        for (Parcelable sheet : next.getParcelableArrayListExtra("selectedSheet")) {
            names.add(((Sheet) sheet).getName());
        }
        return names;
    }

    static void click(View view) {
        // Idling runs what the click posted, such as started intents or shown dialogs, before the
        // caller asserts.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void clickInDialog(int id) {
        // Acts on whichever dialog Robolectric saw shown last.
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The screen the activity started, checked to be of the given class. */
    static Intent started(Activity activity, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks one new start;
        // the tests rely on this when they expect null after a refused start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so its views are
        // laid out before any click.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static ChoiceActivity menu() {
        return open(ChoiceActivity.class, null);
    }

    /** Menu → decades or themes → the category button → the grid it opens. */
    static SheetActivity grid(int menuButton, Class<? extends Activity> categoryType, int categoryButton) {
        // Each step asserts the screen it leaves is finishing, so the chain ends with the grid as
        // the only open screen.
        ChoiceActivity menu = menu();
        click(menu, menuButton);
        assertTrue(menu.isFinishing());
        Activity category = open(categoryType, started(menu, categoryType));
        click(category, categoryButton);
        assertTrue(category.isFinishing());
        return open(SheetActivity.class, started(category, SheetActivity.class));
    }

    static GridView gridView(Activity grid) {
        return (GridView) grid.findViewById(R.id.gridview);
    }

    /** Chooses the spinner's entry: all, pictures, musics, films. */
    static void filter(Activity grid, int position) {
        ((Spinner) grid.findViewById(R.id.spinner)).setSelection(position);
        // Idling lets the spinner's selection callback run, so the grid has been refiltered before
        // it is read.
        ShadowLooper.idleMainLooper();
    }

    static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Reads the adapter through getItemAtPosition rather than the child views, so sheets
            // scrolled out of view are counted too.
            names.add(((Sheet) grid.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static List<String> strings(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(string(id));
        }
        return texts;
    }

    /** Runs a guided tour to its end, step by step, and gives the text of each step. */
    static List<String> tour(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The loop stops when no showcase view is attached; each click on the dismiss button
        // should remove the current step before the next lookup.
        for (MaterialShowcaseView step; (step = shownStep(activity)) != null; ) {
            texts.add(((TextView) step.findViewById(R.id.showcase_content_text)).getText().toString());
            click(step.findViewById(R.id.showcase_dismiss_button));
        }
        return texts;
    }

    static MaterialShowcaseView shownStep(Activity activity) {
        // Advances the main looper by 100 ms and runs what falls due, so a step posted with a
        // short delay is attached before the decor view is searched.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Only direct children of the decor view are searched, and the first showcase found is
        // returned.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return (MaterialShowcaseView) decor.getChildAt(i);
            }
        }
        return null;
    }
}
