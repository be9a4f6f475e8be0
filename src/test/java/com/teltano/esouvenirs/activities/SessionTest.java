/*
 * Robolectric tests of the memory session (ScreenSlideSheet), started with the extras
 * SheetActivity sends, and of its tour (TutoScreenSlideSheet). setUp makes the managers again,
 * stores a profile as current, and stores three standard sheets (server ids 1, 6 and 7), copying
 * each one's media file under SAVE_PATH when it exists. It then reads the three back by local id
 * into sheets, tells Robolectric's media player the song's length, and sets the static session
 * type. start builds the session over sheets with a start time 90 s in the past, page finds a
 * built page by its sheet's name, swipe sends raw touch events to the pager, and tourStep reads
 * the showcase shown over a window. The tests check visibility, drawables, dialogs and toasts, and
 * read back through the extractor what leaving the session stored.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brimevel.platform.AppManager;
import com.google.android.youtube.player.YouTubePlayerView;
import com.teltano.esouvenirs.LocalServer;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseView;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.esouvenirs.widgets.CustomViewPager;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The memory session (ScreenSlideSheet) as SheetActivity starts it, over a picture, a song and a
 * video sheet of the replacement server's content, its dialogs and its tour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class SessionTest {

    /**
     * Relative to the working directory of the test run.
     */
    private static final File CONTENT = new File("stubs/server/content");
    private Context context;
    /**
     * Closed at the end of setUp; a test that reads or writes the database opens it and closes it
     * again.
     */
    private ExtractorEsouvenirs extractor;
    private Person person;
    /** The flacon picture (img_h), the bal musette song and the cinema video, as stored locally. */
    private ArrayList<Sheet> sheets;

    @Before
    public void setUp() throws Exception {
        // The application context, used for the managers, the database, the strings and every
        // intent.
        context = RuntimeEnvironment.getApplication();
        // a new start of the app: the welcome screen makes these for its own context
        LocalServer.forget(AppManager.class, "appManager");
        LocalServer.forget(AppResourcesManager.class, "appResourcesManager");
        AppManager.getAppManager(context);
        Constants.SAVE_PATH = AppResourcesManager.getAppResourcesManager(context).getPathResources() + File.separator;
        // Static, so it is reset or a previous test's current session sheet would carry over.
        SessionSheet.currentSessionSheet = null;
        extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        person = new Person("Jeanne", "Martin", null, Person.sexf);
        // The local id comes from the database before the profile is inserted under it.
        person.setId(extractor.getResidentNumber());
        extractor.insertPerson(person);
        Person.currentPerson = person;
        // what a resources synchronization leaves: the sheets in the database, their media under SAVE_PATH
        JSONArray standard = new JSONObject(new String(Files.readAllBytes(new File(CONTENT, "sheets.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("sheetsStandard");
        sheets = new ArrayList<>();
        for (int serverId : new int[]{1, 6, 7}) {
            // Assumes entry n-1 of sheetsStandard is the sheet with server id n; for 6 this reads
            // index 5.
            JSONObject json = standard.getJSONObject(serverId - 1);
            extractor.insertSheet(new Sheet(json));
            File from = new File(CONTENT, json.getString("resourceName"));
            // A sheet whose resource has no file under CONTENT is stored without media.
            if (from.exists()) {
                File to = new File(Constants.SAVE_PATH + json.getString("resourceName"));
                // Resource names can hold a folder such as audios/, which must exist before the
                // copy.
                to.getParentFile().mkdirs();
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // In a fresh database the local ids follow insertion order, so 1, 2 and 3 are the picture,
        // the song and the video.
        for (int id = 1; id <= 3; id++) {
            sheets.add(extractor.getNameSheetByIdSheet(id));
        }
        extractor.close();
        // the device plays the song: Robolectric's player is told its length (4 s)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse(Constants.SAVE_PATH + "audios/bal_musette.wav")), new ShadowMediaPlayer.MediaInfo(4000, 0));
        // The session saves this as its type, and leaving clears it.
        ChoiceActivity.typeSession = context.getString(R.string.byTheme) + " (parfum)";
    }

    /** As SheetActivity starts the session, here 90 s after the session began. */
    private ScreenSlideSheet start() {
        // beginSession is 90_000 ms before now, so a session saved on leaving lasted at least 90
        // s.
        Intent intent = new Intent(context, ScreenSlideSheet.class)
                .putExtra("beginSession", System.currentTimeMillis() - 90_000)
                .putParcelableArrayListExtra("selectedSheet", sheets);
        // setup() runs create, start and resume; idling then runs the work they posted.
        ScreenSlideSheet activity = Robolectric.buildActivity(ScreenSlideSheet.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static CustomViewPager pager(Activity activity) {
        return (CustomViewPager) activity.findViewById(R.id.pager);
    }

    /** The page of the sheet at this position (every page stays built). */
    private View page(Activity activity, int position) {
        CustomViewPager pager = pager(activity);
        // Pages are matched by the sheet name they show; when no child shows
        // sheets.get(position)'s name, an AssertionError names the missing position.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (sheets.get(position).getName().equals(text(child, R.id.name_sheet))) {
                return child;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a dialog or a toast.
        ShadowLooper.idleMainLooper();
    }

    /** A finger dragged from right to left across the pager (to the next page). */
    private static void swipeLeft(CustomViewPager pager) {
        // From 90 % to 20 % of the width: with a width of 1280 px that is x 1152 down to 256.
        swipe(pager, new int[]{9, 8, 6, 4, 2});
    }

    /** A finger dragged from left to right (back to the previous page). */
    private static void swipeRight(CustomViewPager pager) {
        swipe(pager, new int[]{1, 2, 4, 6, 8});
    }

    /** Touches at these tenths of the pager's width, 20 ms apart. */
    private static void swipe(CustomViewPager pager, int[] tenths) {
        // Every event shares one down time; moves come 20 ms apart and the up event 20 ms × length
        // after down (100 ms for five tenths).
        long down = SystemClock.uptimeMillis();
        // The touches run along the pager's vertical middle.
        int y = pager.getHeight() / 2;
        int w = pager.getWidth();
        // The width is multiplied before dividing so integer division does not round small tenths
        // to zero.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * tenths[0] / 10, y, 0));
        for (int i = 1; i < tenths.length; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, w * tenths[i] / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * tenths.length, MotionEvent.ACTION_UP,
                w * tenths[tenths.length - 1] / 10, y, 0));
        // One second lets the pager finish settling on its new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int backgroundRes(View view) {
        // The resource id the view's background drawable was made from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void sessionSwipesThroughPictureSongAndVideoPages() {
        ScreenSlideSheet activity = start();
        CustomViewPager pager = pager(activity);
        View picture = page(activity, 0);
        assertEquals("Le flacon de parfum", text(picture, R.id.name_sheet));
        // The date text carries two leading spaces.
        assertEquals("  1935", text(picture, R.id.item_date));
        assertNotNull(((ImageView) picture.findViewById(R.id.img_view_sheet)).getDrawable());

        // a tap on the picture zooms it: only the picture and the button to reduce it, no swiping
        click(picture, R.id.img_view_sheet);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.touch_img_view).getVisibility());
        assertEquals(View.VISIBLE, picture.findViewById(R.id.dezoom_btn).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.btnLike).getVisibility());
        // Zooming also hides the titles bar of the activity.
        assertEquals(View.GONE, activity.findViewById(R.id.titles).getVisibility());
        swipeLeft(pager);
        // While the picture is zoomed, a swipe leaves the pager on the first page.
        assertEquals(0, pager.getCurrentItem());
        // a tap on the zoomed picture, or its button, brings the page back
        View zoomed = picture.findViewById(R.id.touch_img_view);
        long now = SystemClock.uptimeMillis();
        // A down then an up 50 ms later at the same point make a tap on the zoomed picture.
        zoomed.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        zoomed.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 300, 300, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, zoomed.getVisibility());
        click(picture, R.id.img_view_sheet);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        click(picture, R.id.dezoom_btn);
        assertEquals(View.GONE, picture.findViewById(R.id.touch_img_view).getVisibility());
        // Reducing the picture shows the like button again.
        assertEquals(View.VISIBLE, picture.findViewById(R.id.btnLike).getVisibility());

        // the song: play moves the seek bar along the song, pause stops it
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        View song = page(activity, 1);
        assertEquals("Le bal musette", text(song, R.id.name_sheet));
        SeekBar seekBar = (SeekBar) song.findViewById(R.id.seekBar);
        // The seek bar's maximum is the song length given in setUp.
        assertEquals(4000, seekBar.getMax());
        click(song, R.id.media_play);
        // One idle second moves the played position about 1000 ms; 900 to 1100 allows for timing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        int played = seekBar.getProgress();
        assertTrue(played >= 900 && played <= 1100);
        click(song, R.id.media_pause);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Paused, the position stays within 100 ms of where it stopped.
        assertEquals(played, seekBar.getProgress(), 100);
        click(song, R.id.btnDescription);
        assertEquals("Un air d'accordéon.", ShadowToast.getTextOfLatestToast());

        // the video: its player is set up when the page is shown and cues the sheet's video id
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        View video = page(activity, 2);
        YouTubePlayerView player = (YouTubePlayerView) video.findViewById(R.id.youtube_player_view);
        // The player view's first child is a TextView carrying the cued video id.
        assertEquals("demo0000001", ((TextView) player.getChildAt(0)).getText().toString());
    }

    @Test
    public void videoOnTheFirstPageIsCuedAtOnce() {
        // Removing index 2 and inserting it at 0 gives the order video, picture, song, so page 0
        // is the video.
        sheets.add(0, sheets.remove(2));
        ScreenSlideSheet activity = start();
        YouTubePlayerView player = (YouTubePlayerView) page(activity, 0).findViewById(R.id.youtube_player_view);
        assertEquals("demo0000001", ((TextView) player.getChildAt(0)).getText().toString());
    }

    @Test
    public void songThatCannotBePlayedShowsItsPageWithoutSound() {
        // Preparing this source now fails with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context,
                Uri.parse(Constants.SAVE_PATH + "audios/bal_musette.wav")), new IOException("unplayable"));
        ScreenSlideSheet activity = start();
        swipeLeft(pager(activity));
        View song = page(activity, 1);
        assertEquals("Le bal musette", text(song, R.id.name_sheet));
        click(song, R.id.media_play);
        click(song, R.id.media_pause);
        // The seek bar stays at 0, and the next swipe still reaches the video at index 2.
        assertEquals(0, ((SeekBar) song.findViewById(R.id.seekBar)).getProgress());
        swipeLeft(pager(activity));
        assertEquals(2, pager(activity).getCurrentItem());
    }

    @Test
    public void questionsAndLegendDialogsShowTheSheetTexts() {
        // a legend given to the flacon in an earlier session
        extractor.open();
        // Session id 1 and sheet id 1, the flacon's local id, with a stored legend.
        extractor.insertSessionSheet(new SessionSheet(1, 1, "40", "true", "Le parfum de ma mère"));
        extractor.close();
        ScreenSlideSheet activity = start();
        View picture = page(activity, 0);

        click(picture, R.id.btn_lets_talk);
        Dialog questions = ShadowDialog.getLatestDialog();
        assertTrue(questions.isShowing());
        // Each question ends with a no-break space before its question mark.
        assertEquals("- Quel parfum portiez-vous\u00a0?", text(questions.getWindow().getDecorView(), R.id.textView1));
        assertEquals("- Qui vous a offert votre premier flacon\u00a0?", text(questions.getWindow().getDecorView(), R.id.textView2));
        assertEquals("- Quelle odeur vous rappelle votre enfance\u00a0?", text(questions.getWindow().getDecorView(), R.id.textView3));
        questions.dismiss();

        // the hints button is hidden on the pages
        assertEquals(View.INVISIBLE, picture.findViewById(R.id.btn_hints).getVisibility());

        // the legend of the earlier session, changed for this visit
        click(picture, R.id.btn_legend);
        View legend = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Le parfum de ma mère", text(legend, R.id.textLegend));
        assertEquals(context.getString(R.string.change_legend), text(legend, R.id.btnAddOrChange));
        click(legend, R.id.btnAddOrChange);
        // "Change" opens the edit layout, and erase empties its text field.
        assertEquals(View.VISIBLE, legend.findViewById(R.id.layoutAddLegend).getVisibility());
        click(legend, R.id.erase_btn);
        assertEquals("", text(legend, R.id.editTextAddedLegend));
        ((TextView) legend.findViewById(R.id.editTextAddedLegend)).setText("Sur la coiffeuse de ma tante");
        click(legend, R.id.btnValidChangeLegend);
        // Validating closes the dialog and shows the added-legend toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.add_legend_toast), ShadowToast.getTextOfLatestToast());
        click(picture, R.id.btn_legend);
        assertEquals("Sur la coiffeuse de ma tante",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textLegend));

        // a sheet never captioned
        swipeLeft(pager(activity));
        click(page(activity, 1), R.id.btn_legend);
        legend = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // For a sheet without any stored legend, the dialog shows the no-legend text and an add
        // button.
        assertEquals(context.getString(R.string.no_legend), text(legend, R.id.textLegend));
        assertEquals(context.getString(R.string.add_legend), text(legend, R.id.btnAddOrChange));
        ShadowDialog.getLatestDialog().dismiss();

        // back on the flacon: the legend saved when its page was left
        swipeRight(pager(activity));
        assertEquals(0, pager(activity).getCurrentItem());
        click(picture, R.id.btn_legend);
        assertEquals("Sur la coiffeuse de ma tante",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textLegend));
    }

    @Test
    public void leavingSavesTheSessionAndEachSheetWithItsLikeAndLegend() {
        ScreenSlideSheet activity = start();
        View picture = page(activity, 0);
        click(picture, R.id.btnLike);
        assertEquals(context.getString(R.string.i_like), ShadowToast.getTextOfLatestToast());
        // Liking sets the like button's "on" background and the dislike button's plain one.
        assertEquals(R.drawable.icone_like_on, backgroundRes(picture.findViewById(R.id.btnLike)));
        assertEquals(R.drawable.background_button_not_like, backgroundRes(picture.findViewById(R.id.btnNotLike)));
        click(picture, R.id.btn_legend);
        View legend = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(legend, R.id.btnAddOrChange);
        ((TextView) legend.findViewById(R.id.editTextAddedLegend)).setText("Chez ma grand-mère");
        click(legend, R.id.btnValidChangeLegend);
        // the song: liked, then disliked after all
        swipeLeft(pager(activity));
        View song = page(activity, 1);
        click(song, R.id.btnLike);
        // A dislike after a like replaces it: the like button goes back to its plain background.
        click(song, R.id.btnNotLike);
        assertEquals(context.getString(R.string.i_dont_like), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.background_button_like, backgroundRes(song.findViewById(R.id.btnLike)));
        assertEquals(R.drawable.icone_unlike_on, backgroundRes(song.findViewById(R.id.btnNotLike)));
        swipeLeft(pager(activity));

        click(page(activity, 2), R.id.exit_btn);
        View exit = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(context.getString(R.string.dialog_leaveSerie_title), text(exit, R.id.titre_dialog));
        assertEquals(context.getString(R.string.dialog_leaveSerie_main_message), text(exit, R.id.text_dialog));
        // "Yes" starts ChoiceActivity, finishes the session and clears the static session type.
        click(exit, R.id.yes);

        assertEquals(ChoiceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(ChoiceActivity.typeSession);
        extractor.open();
        // The new session has no server id yet, and it is the only one.
        List<Session> saved = extractor.getSessionsWithoutServerId();
        assertEquals(1, saved.size());
        Session session = saved.get(0);
        assertEquals(person.getId(), session.getPersonId());
        assertEquals(context.getString(R.string.byTheme) + " (parfum)", session.getType());
        assertEquals("Satisfaction", session.getSatisfaction());
        long seconds = Long.parseLong(session.getTimerSession());
        // Seconds since beginSession, which start set 90 s back; 200 leaves room for slow runs.
        assertTrue(seconds >= 90 && seconds < 200);
        List<SessionSheet> seen = extractor.getSessionSheetsBySessionId(session.getSessionId());
        extractor.close();
        // One row per sheet, in the order the sheets were shown.
        assertEquals(3, seen.size());
        assertEquals(sheets.get(0).getId(), seen.get(0).getSheetId());
        assertEquals("true", seen.get(0).getLike());
        assertEquals("Chez ma grand-mère", seen.get(0).getLegend());
        assertEquals(sheets.get(1).getId(), seen.get(1).getSheetId());
        assertEquals("false", seen.get(1).getLike());
        // The song was never captioned and the video neither liked nor disliked, so those fields
        // are null.
        assertNull(seen.get(1).getLegend());
        assertEquals(sheets.get(2).getId(), seen.get(2).getSheetId());
        assertNull(seen.get(2).getLike());
        assertTrue(Long.parseLong(seen.get(2).getSessionSheetTimer()) >= 0);
    }

    @Test
    public void backAsksFirstAndNoKeepsTheSessionGoing() {
        ScreenSlideSheet activity = start();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        click(exit.getWindow().getDecorView(), R.id.no);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        extractor.open();
        // With "no", nothing is saved, and getLastSessionId gives 0 on an empty session table.
        assertEquals(0, extractor.getLastSessionId());
        extractor.close();
    }

    /** The text of the tour step shown over the screen, or null. */
    private static String tourStep(Activity activity) {
        // The showcase is added as a child of the window's decor view, so the children are
        // searched for one.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return text(decor.getChildAt(i), R.id.showcase_content_text);
            }
        }
        return null;
    }

    private static TutoScreenSlideSheet startTour(Intent intent) {
        TutoScreenSlideSheet tour = Robolectric.buildActivity(TutoScreenSlideSheet.class, intent).setup().get();
        // One idle second lets the first showcase step appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return tour;
    }

    @Test
    public void tourOfTheSongPageRunsStepByStepThenExplainsEachControl() {
        ScreenSlideSheet activity = start();
        swipeLeft(pager(activity));
        click(page(activity, 1), R.id.tuto_btn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutoScreenSlideSheet.class.getName(), intent.getComponent().getClassName());
        // The shown sheet's local id is passed as a String.
        assertEquals(String.valueOf(sheets.get(1).getId()), intent.getStringExtra("currentSheetId"));

        TutoScreenSlideSheet tour = startTour(intent);
        // The tour shows its own tutorial sheet name, not the real sheet's, with the song controls
        // visible.
        assertEquals(context.getString(R.string.tutorial_sheet_name), text(tour.getWindow().getDecorView(), R.id.name_sheet));
        assertEquals(View.VISIBLE, tour.findViewById(R.id.media_play).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.seekBar).getVisibility());
        assertEquals(context.getString(R.string.tutorial_audio_sheet), tourStep(tour));
        ViewGroup decor = (ViewGroup) tour.getWindow().getDecorView();
        // Dismissing the first step moves the tour on to the play step.
        click(decor, R.id.showcase_dismiss_button);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.tutorial_audio_play), tourStep(tour));

        // back stops the tour; a tap then explains one control, back closes it, back again leaves
        tour.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(tourStep(tour));
        // With no tour running, a tap on a control shows its single explanation.
        click(decor, R.id.btn_legend);
        assertEquals(context.getString(R.string.tutorial_legend), tourStep(tour));
        tour.onBackPressed();
        assertNull(tourStep(tour));
        assertFalse(tour.isFinishing());
        // With no explanation shown, a second back finishes the tour screen.
        tour.onBackPressed();
        assertTrue(tour.isFinishing());
    }

    @Test
    public void tourShowsTheControlsOfPictureAndVideoPages() {
        Intent intent = new Intent(context, TutoScreenSlideSheet.class)
                .putExtra("currentSheetId", String.valueOf(sheets.get(2).getId()));
        TutoScreenSlideSheet tour = startTour(intent);
        // For the video sheet, the tour shows the video layout and its own like button, and hides
        // the picture frame and the song controls.
        assertEquals(context.getString(R.string.tutorial_video_sheet), tourStep(tour));
        assertEquals(View.VISIBLE, tour.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.frame).getVisibility());
        assertEquals(View.INVISIBLE, tour.findViewById(R.id.btnLike).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.btnLikeVideo).getVisibility());
        assertEquals(View.GONE, tour.findViewById(R.id.media_play).getVisibility());

        // putExtra changes the same intent and returns it, so a tour over the picture sheet starts
        // from it.
        tour = startTour(intent.putExtra("currentSheetId", String.valueOf(sheets.get(0).getId())));
        assertEquals(context.getString(R.string.tutorial_image_sheet), tourStep(tour));
        assertEquals(View.GONE, tour.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.VISIBLE, tour.findViewById(R.id.btnLike).getVisibility());
        // The back button finishes the tour.
        tour.findViewById(R.id.back_btn).performClick();
        assertTrue(tour.isFinishing());
    }
}
