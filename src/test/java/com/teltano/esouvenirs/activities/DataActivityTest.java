/*
 * Robolectric tests of DataActivity that drive the real database and views rather than mocks.
 * setUp creates the esouvenirs tables, a current person and three sheets. Each test then stores
 * sessions through storeSession, builds the activity with start and reads the result in one of
 * three ways: pixel counts on bitmaps drawn from the chart views, texts of the list rows, or the
 * state of the dialogs, toasts and tutorial steps. The static fields Constants.SAVE_PATH and
 * Person.currentPerson are shared state, set in setUp before any extractor or activity reads them,
 * and the extractor is opened and closed around each use.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseView;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The statistics screen of the current person, started as ChoiceActivity starts it, over sheets,
 * sessions and session sheets stored as the synchronization and the session screen store them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class DataActivityTest {

    /**
     * Exact colours the chart views are expected to paint for the bars, the music slice and the
     * cinema slice; count and firstBarOverLast compare pixels to them with ==, so any change in
     * the chart colours makes these tests fail.
     */
    private static final int BAR = Color.rgb(133, 208, 251);
    private static final int MUSIC = Color.rgb(30, 210, 189);
    private static final int CINEMA = Color.rgb(255, 207, 68);

    /**
     * The Robolectric application, used both for the database helpers and to read the expected
     * strings and colours.
     */
    private Context context;
    /**
     * Kept so that the helpers can reopen the esouvenirs database; each use opens and closes it,
     * so no connection stays open while the activity runs.
     */
    private ExtractorEsouvenirs extractor;

    @Before
    public void setUp() throws Exception {
        // SAVE_PATH must be set before the first extractor is built.
        context = RuntimeEnvironment.getApplication();
        Constants.SAVE_PATH = AppResourcesManager.getAppResourcesManager(context).getPathResources() + File.separator;
        // the welcome screen opens the esouvenirs database first, so that its tables exist
        extractor = new ExtractorEsouvenirs(context);
        // Opening and closing right away is enough to create the tables; nothing is inserted here.
        extractor.open();
        extractor.close();
        Extractor persons = new Extractor(context).open();
        Person person = new Person("Jeanne", "Martin", null, Person.sexf);
        person.setBirthdate("1938-05-02");
        // The person gets the id that the persons database hands out, and storeSession stores
        // sessions under that same id, so the activity finds them for Person.currentPerson.
        person.setId(persons.getResidentNumber());
        persons.insertPerson(person);
        persons.close();
        // A static field, read later by storeSession and by the activity; every test sets it again
        // through setUp.
        Person.currentPerson = person;
        // a fresh database: the sheets get the ids 1, 2 and 3
        storeSheet(1, "Chanson de 1955", "musique", "1955");
        storeSheet(2, "Film de 1958", "cinema", "1958");
        storeSheet(3, "Film de 1962", "cinema", "1962-03");
    }

    /**
     * Builds a sheet from JSON with a category and date that the charts group by: "1955" and
     * "1958" fall in the 1950s and "1962-03" in the 1960s. Each sheet gets its own image path,
     * built from serverId.
     */
    private void storeSheet(int serverId, String name, String category, String date) throws Exception {
        JSONObject json = new JSONObject().put("serverId", serverId).put("name", name)
                .put("category", category).put("date", date).put("question1", "Qui ?").put("question2", "Où ?")
                .put("question3", "Quand ?").put("hint1", "a").put("hint2", "b").put("hint3", "c")
                .put("resourceName", "images/" + serverId + ".png").put("resourceNameTh", "images/" + serverId + ".png")
                .put("resourceType", "img").put("type", "S");
        // The database is opened and closed again for each sheet, because setUp closed it right
        // after creating the tables.
        extractor.open();
        extractor.insertSheet(new Sheet(json));
        extractor.close();
    }

    /** A finished session as ScreenSlideSheet stores it: its sheets under the next id, then the session. */
    private void storeSession(String type, SessionSheet... sheets) {
        // The session id is read before anything is inserted, so the session sheets take the id
        // that insertSession then gives to the session itself; calling insertSession first would
        // shift them to the next session.
        extractor.open();
        int sessionId = extractor.getLastSessionId() + 1;
        for (SessionSheet sheet : sheets) {
            // Each sheet gets the session id here, whatever the first constructor argument held.
            sheet.setSessionId(sessionId);
            extractor.insertSessionSheet(sheet);
        }
        extractor.insertSession(new Session(Person.currentPerson.getId(), "300", "Satisfaction", type));
        extractor.close();
    }

    /** Two sessions: 1950s seen 3 times and liked twice, 1960s seen and liked once. */
    private void storeTwoSessions() {
        // Sheet 1 is seen in both sessions and liked twice, sheet 2 is seen once and not liked,
        // and sheet 3 is seen once and liked. So views are 3 in the 1950s and 1 in the 1960s;
        // likes are 2 in the 1950s and 1 in the 1960s.
        storeSession("Par décennie (1950)",
                new SessionSheet(0, 1, "45", "true", "Mon père chantait cette chanson au bal"),
                new SessionSheet(0, 2, "125", "false", null));
        storeSession("Par thème (Musique)",
                new SessionSheet(0, 1, "30", "true", null),
                new SessionSheet(0, 3, "20", "true", "Le premier film en couleur"));
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible; idle then
     * lets the pager and posted work settle before any assertion.
     */
    private DataActivity start() {
        DataActivity activity = Robolectric.buildActivity(DataActivity.class,
                new Intent(context, DataActivity.class)).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // long enough for the pager to finish scrolling to a page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Draws a laid-out view into an offscreen bitmap of its own size; the view must already have a
     * non-zero width and height, which start's setup and idle provide.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Counts only pixels that match the colour exactly, so antialiased edges are left out; for
     * slices this makes the ratio of two counts close to the ratio of their angles.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    /** Height of the first bar over height of the last one (bars are columns of the bar colour). */
    private static double firstBarOverLast(Bitmap bitmap) {
        // first keeps the pixel count of the leftmost column that has any bar colour, and last the
        // count of the rightmost. With bars of 2 and 1 units, this gives about 2.0.
        int first = 0;
        int last = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int h = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == BAR) h++;
            }
            if (h > 0 && first == 0) first = h;
            if (h > 0) last = h;
        }
        // With no bar pixels both stay 0, and 0.0 / 0 is NaN, so the assertions below fail rather
        // than throw.
        return (double) first / last;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The tutorial step on screen, if any (it lies over the window's content). */
    private static View showcase(DataActivity activity) {
        // The tutorial step is taken to be the last child of the decor view; any other view added
        // after it would make this return null.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof MaterialShowcaseView ? last : null;
    }

    @Test
    public void chartsPageDrawsDecadeBarsAndThemeSlicesOfTheLikes() {
        storeTwoSessions();
        DataActivity activity = start();
        int labels = context.getResources().getColor(R.color.charts_labels);

        // Child 0 is the chart view the activity added to the layout.
        Bitmap bars = draw(activity.barsLayout.getChildAt(0));
        // 1950s: 2 likes of 3, 1960s: 1 of 3; the axes and labels in the colour of the charts labels
        assertEquals(2.0, firstBarOverLast(bars), 0.1);
        assertTrue(count(bars, labels) > 0);

        Bitmap pie = draw(activity.pieLayout.getChildAt(0));
        // music 2 likes of 3, cinema 1 of 3
        assertEquals(2.0, (double) count(pie, MUSIC) / count(pie, CINEMA), 0.1);
        assertTrue(count(pie, labels) > 0);
    }

    @Test
    public void switchesSwapTheLikesForTheViews() {
        storeTwoSessions();
        DataActivity activity = start();

        // One switch is clicked directly and the other through its label, so both ways of
        // switching are covered.
        activity.switchBars.performClick();
        activity.findViewById(R.id.plusvu_pie).performClick();
        idle();
        assertEquals(View.GONE, activity.barsLayout.getVisibility());
        assertEquals(View.GONE, activity.pieLayout.getVisibility());
        assertEquals(context.getString(R.string.most_seen_decades), activity.titleBars.getText().toString());
        assertEquals(context.getString(R.string.most_seen_themes), activity.titlePie.getText().toString());
        // views: 1950s 3 of 4, 1960s 1 of 4; music 2 of 4, cinema 2 of 4
        assertEquals(3.0, firstBarOverLast(draw(activity.barsViewsLayout.getChildAt(0))), 0.15);
        Bitmap pie = draw(activity.pieViewsLayout.getChildAt(0));
        // Music has views of sheet 1 twice and cinema has sheets 2 and 3 once each, so 2 against
        // 2.
        assertEquals(1.0, (double) count(pie, MUSIC) / count(pie, CINEMA), 0.05);

        // Clicking the other label of the switch turns it back to likes.
        activity.findViewById(R.id.prefere_bars).performClick();
        assertEquals(View.VISIBLE, activity.barsLayout.getVisibility());
        assertEquals(View.GONE, activity.barsViewsLayout.getVisibility());
        assertEquals(context.getString(R.string.favourite_decades), activity.titleBars.getText().toString());
    }

    @Test
    public void secondPageListsTheTopThreeSeenAndLikedSheetsInOrder() {
        storeTwoSessions();
        DataActivity activity = start();
        activity.findViewById(R.id.next_icon).performClick();
        idle();
        // The page root is three levels above the vue1 view, so that both the seen and the liked
        // columns can be read from it.
        View page = (View) activity.vue1.getParent().getParent().getParent();

        assertEquals("Chanson de 1955", text(page, R.id.text_vue1));
        // Sheet 1 appears in both sessions.
        assertEquals("2", text(page, R.id.nb_vue1));
        // the two sheets seen once, in either order
        assertEquals(new HashSet<>(Arrays.asList("Film de 1958", "Film de 1962")),
                new HashSet<>(Arrays.asList(text(page, R.id.text_vue2), text(page, R.id.text_vue3))));
        assertEquals("1", text(page, R.id.nb_vue3));
        assertEquals("Chanson de 1955", text(page, R.id.text_aimee1));
        assertEquals("2", text(page, R.id.nb_aimee1));
        // Film de 1958 has one view but no like, so only two sheets are liked and the third liked
        // row is left empty.
        assertEquals("Film de 1962", text(page, R.id.text_aimee2));
        assertEquals("1", text(page, R.id.nb_aimee2));
        assertEquals("", text(page, R.id.text_aimee3));
    }

    @Test
    public void historyGoesFromTheDaysToTheSessionsToTheSheetsToTheDetailAndBack() {
        storeTwoSessions();
        DataActivity activity = start();
        View prev = activity.findViewById(R.id.prev_icon);
        View next = activity.findViewById(R.id.next_icon);
        // The previous arrow is hidden on the first of the three pages, and the next arrow on the
        // last.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        next.performClick();
        idle();
        assertEquals(View.VISIBLE, prev.getVisibility());
        next.performClick();
        idle();
        assertEquals(View.INVISIBLE, next.getVisibility());

        // one day with two sessions
        ListView days = activity.listView1;
        // Both sessions were stored on the same day, so they share one row.
        assertEquals(1, days.getAdapter().getCount());
        assertEquals("Séances de Jeanne Martin", activity.sessionsTitle.getText().toString());
        shadowOf(days).performItemClick(0);
        idle();
        ListView sessions = activity.listView2;
        assertEquals(View.VISIBLE, sessions.getVisibility());
        assertEquals(2, sessions.getAdapter().getCount());
        // Rows are numbered from 1 in storing order and followed by the session type.
        assertTrue(text(sessions.getChildAt(0), R.id.item).startsWith("1. Par décennie (1950) à "));
        assertTrue(text(sessions.getChildAt(1), R.id.item).startsWith("2. Par thème (Musique) à "));

        shadowOf(sessions).performItemClick(0);
        idle();
        ListView sheets = activity.listView3;
        assertEquals(View.VISIBLE, sheets.getVisibility());
        assertEquals("Détails de la séance 1", activity.sessionsTitle.getText().toString());
        View first = sheets.getChildAt(0);
        assertEquals("Chanson de 1955", text(first, R.id.sheetName));
        // Times are stored in seconds: 125 is shown as 2 min 5 s (2 × 60 + 5).
        assertEquals("45 s", text(first, R.id.timer));
        assertEquals("Oui", text(first, R.id.like));
        // The legend keeps its first 20 characters and then adds an ellipsis.
        assertEquals("Mon père chantait ce...", text(first, R.id.legend));
        assertEquals("2 min 5 s", text(sheets.getChildAt(1), R.id.timer));
        assertEquals("Non", text(sheets.getChildAt(1), R.id.like));

        shadowOf(sheets).performItemClick(0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chanson de 1955", text(dialog.getWindow().getDecorView(), R.id.sheet_name));
        assertEquals("Mon père chantait cette chanson au bal", text(dialog.getWindow().getDecorView(), R.id.legend));
        GradientDrawable like = (GradientDrawable) dialog.findViewById(R.id.like).getBackground();
        // The like badge takes this colour when the sheet was liked.
        assertEquals(0xFF4CAF50, like.getColor().getDefaultColor());
        // The dialog has its own prev_btn, which closes only the dialog; the activity's prev_btn
        // below steps back through the lists.
        dialog.findViewById(R.id.prev_btn).performClick();
        assertFalse(dialog.isShowing());

        View previous = activity.findViewById(R.id.prev_btn);
        previous.performClick();
        assertEquals(View.GONE, sheets.getVisibility());
        assertEquals(View.VISIBLE, sessions.getVisibility());
        assertTrue(activity.sessionsTitle.getText().toString().startsWith("Séances du "));
        previous.performClick();
        assertEquals(View.VISIBLE, days.getVisibility());
        // At the days level there is nothing to go back to, so the button is hidden.
        assertEquals(View.GONE, previous.getVisibility());

        // back climbs the lists in the same way, then leaves for the menu
        shadowOf(activity.listView1).performItemClick(0);
        idle();
        shadowOf(activity.listView2).performItemClick(1);
        idle();
        assertEquals(View.VISIBLE, activity.listView3.getVisibility());
        // Back first closes the open list level and goes up one step; only at the days list does
        // it start ChoiceActivity and finish.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.listView2.getVisibility());
        assertEquals(View.GONE, activity.listView3.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.listView1.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialShowsTheStepsOfThePageAndBackClosesItBeforeHomeLeaves() {
        storeTwoSessions();
        DataActivity activity = start();

        activity.findViewById(R.id.tuto_btn).performClick();
        idle();
        // The first step of the charts page describes the bars; dismissing it shows the pie step.
        assertEquals(context.getString(R.string.tutorial_bars), text(showcase(activity), R.id.showcase_content_text));
        showcase(activity).findViewById(R.id.showcase_dismiss_button).performClick();
        idle();
        assertEquals(context.getString(R.string.tutorial_pie), text(showcase(activity), R.id.showcase_content_text));

        // Back while a step is shown closes it and keeps the activity open.
        activity.onBackPressed();
        idle();
        assertNull(showcase(activity));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.home_btn).performClick();
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutSessionsOrWithoutLikesThePagesSayThereIsNotEnoughData() {
        // No sessions are stored in this test, so both charts show the error text and add no chart
        // view.
        DataActivity activity = start();
        View charts = (View) activity.barsLayout.getParent().getParent();
        assertEquals(View.VISIBLE, charts.findViewById(R.id.error_not_enough_views_text_bars).getVisibility());
        assertEquals(View.VISIBLE, charts.findViewById(R.id.error_not_enough_views_text_pie).getVisibility());
        assertEquals(0, activity.barsLayout.getChildCount());
        assertEquals(0, activity.pieLayout.getChildCount());

        assertEquals("", ((TextView) activity.findViewById(R.id.text_vue1)).getText().toString());
        activity.findViewById(R.id.next_icon).performClick();
        idle();
        activity.findViewById(R.id.next_icon).performClick();
        idle();
        View history = (View) activity.listView1.getParent();
        assertEquals(View.VISIBLE, history.findViewById(R.id.error_not_enough_views_text_bars).getVisibility());
        // The history page shows the same error text, and the back button stays hidden because
        // there is no list to leave.
        assertEquals(View.GONE, history.findViewById(R.id.prev_btn).getVisibility());

        // sessions without likes: the views alone are not enough, both charts need likes too
        storeSession("Par décennie (1950)",
                new SessionSheet(0, 1, "45", "false", null),
                new SessionSheet(0, 3, "20", null, null));
        // A second activity is built over the new data; the first one is left as it was.
        activity = start();
        charts = (View) activity.barsLayout.getParent().getParent();
        assertEquals(View.VISIBLE, charts.findViewById(R.id.error_not_enough_views_text_bars).getVisibility());
        assertEquals(View.VISIBLE, charts.findViewById(R.id.error_not_enough_views_text_pie).getVisibility());
        assertEquals(0, activity.barsViewsLayout.getChildCount());
        // taps on the switch and its labels no longer reach them
        assertFalse(activity.switchBars.isClickable());
        assertFalse(activity.findViewById(R.id.plusvu_bars).isClickable());
        assertFalse(activity.findViewById(R.id.plusvu_pie).isClickable());

        View top = (View) activity.vue1.getParent().getParent().getParent();
        // Sheets 1 and 3 are each seen once.
        assertEquals("1", text(top, R.id.nb_vue1));
        assertEquals("", text(top, R.id.text_aimee1));
    }

    @Test
    public void deletedSheetIsShownAsDeletedAndItsSessionCannotBeOpened() {
        storeTwoSessions();
        extractor.open();
        // This removes the sheet with id 2, Film de 1958, while its session sheet rows remain.
        extractor.deleteSheetByListId("2");
        extractor.close();
        DataActivity activity = start();

        View top = (View) activity.vue1.getParent().getParent().getParent();
        assertTrue(Arrays.asList(text(top, R.id.text_vue2), text(top, R.id.text_vue3))
                .contains(context.getString(R.string.deleted_resources)));

        activity.findViewById(R.id.next_icon).performClick();
        idle();
        activity.findViewById(R.id.next_icon).performClick();
        idle();
        shadowOf(activity.listView1).performItemClick(0);
        idle();
        // Session 1 holds sheet 2, so opening it shows a toast and keeps the sessions list in
        // place.
        shadowOf(activity.listView2).performItemClick(0);
        idle();
        assertEquals(context.getString(R.string.sheet_was_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.listView2.getVisibility());
        assertEquals(View.GONE, activity.listView3.getVisibility());
    }
}
