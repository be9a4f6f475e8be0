/*
 * Tests AddSheetActivity. A picture comes from the gallery, the camera, another app's provider or
 * the downloads, then a title, a year and three questions are filled. The resulting sheet is
 * checked in the database through ExtractorEsouvenirs, and its files in images/YYMM under
 * Constants.SAVE_PATH. setUp grants the permissions and registers Gallery under the authority
 * "media". It also rebuilds AppResourcesManager so that SAVE_PATH follows its resource path,
 * inserts a person and makes it Person.currentPerson, whose name the form's title shows. The
 * static helpers start the form as from the menu, click and idle the looper, and answer the picker
 * intent. The last test opens the form in edit mode from ScreenSlideSheet and hands its result
 * back.
 */
package com.teltano.esouvenirs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import com.teltano.esouvenirs.LocalServer;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The form that adds a personal sheet to the current person's frieze (from the menu) or edits one
 * (from its session page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class AddSheetActivityTest {

    /** Stand-in for the gallery: one picture, served as the media store serves it. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test share the same file;
         * it must be set before any query or openFile, or those calls throw NullPointerException.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or projection, gets one row holding the file path in
            // the DATA column, the way the media store describes an image.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file read-only, so streams read through the resolver get
            // the picture's bytes.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The form only reads from this provider, so writes insert nothing and change no row.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app that shares the gallery's picture as a file provider does: no file path. */
    public static class SharedFiles extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only a display-name column and no DATA column, so no path can be
            // taken from it; the bytes come through openFile, inherited from Gallery.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{picture.getName()});
            return cursor;
        }
    }

    /**
     * "media" is the authority Gallery is registered under in allowGallery, so this URI resolves
     * to it.
     */
    private static final Uri GALLERY_PICTURE = Uri.parse("content://media/external/images/media/1");
    private Context context;
    private ExtractorEsouvenirs extractor;
    private Person person;
    /** images/YYMM of today, where the form saves its pictures. */
    private String monthFolder;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        allowGallery(context);
        // Clearing the singleton makes it build its resource path anew for this test's application
        // before SAVE_PATH is taken from it.
        LocalServer.forget(AppResourcesManager.class, "appResourcesManager");
        // The trailing separator lets paths such as SAVE_PATH + "images/..." be joined directly.
        Constants.SAVE_PATH = AppResourcesManager.getAppResourcesManager(context).getPathResources() + File.separator;
        // yyMM gives two digits of the year followed by two of the month, so the folder is
        // "images/" plus four digits.
        monthFolder = "images/" + new SimpleDateFormat("yyMM").format(new Date());
        extractor = new ExtractorEsouvenirs(context);
        extractor.open();
        person = new Person("Jeanne", "Martin", null, Person.sexf);
        // The id from getResidentNumber() is set before insertPerson, so the stored row carries
        // it.
        person.setId(extractor.getResidentNumber());
        extractor.insertPerson(person);
        // The extractor is closed after setup and reopened around each read in frieze().
        extractor.close();
        Person.currentPerson = person;
    }

    /** The user allowed the camera and the pictures at an earlier visit; the gallery holds one picture. */
    static void allowGallery(Context context) throws Exception {
        // Granting these up front lets the form open the camera and gallery without asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A solid 300x200 picture in the cache dir, served by Gallery.
        Gallery.picture = new File(context.getCacheDir(), "jardin.png");
        writePicture(new FileOutputStream(Gallery.picture), Bitmap.CompressFormat.PNG);
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /**
     * The try closes the stream even if compress fails; quality 90 has no effect for PNG and
     * applies for JPEG.
     */
    private static void writePicture(OutputStream out, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        try (OutputStream o = out) {
            bitmap.compress(format, 90, o);
        }
    }

    /** As SheetActivity opens the form from the frieze. */
    static AddSheetActivity startFromMenu() {
        // toMainMenu true is what makes the back test return to ChoiceActivity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddSheetActivity.class).putExtra("toMainMenu", true);
        return Robolectric.buildActivity(AddSheetActivity.class, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the gallery button and answers the picker with the gallery's picture. */
    static void pickFromGallery(AddSheetActivity activity) {
        pickFromGallery(activity, GALLERY_PICTURE);
    }

    /** Taps the gallery button and answers the picker with this picture. */
    private static void pickFromGallery(AddSheetActivity activity, Uri picture) {
        click(activity, R.id.add_from_gallery);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent inner = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
        assertEquals("image/*", inner.getType());
        // The picker's answer carries the picture's URI as its data; idling runs the form's
        // handling of the result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        ShadowLooper.idleMainLooper();
    }

    private List<Sheet> frieze(Person owner) {
        extractor.open();
        List<Sheet> sheets = extractor.getSheetByFrizeAndPerson(owner);
        extractor.close();
        return sheets;
    }

    private String[] savedPictures() {
        // Called only after a save, when the month folder exists; list() would otherwise return
        // null.
        String[] names = new File(Constants.SAVE_PATH + monthFolder).list();
        // Sorted so the order does not depend on the file system.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void galleryPictureTitleYearAndQuestionsMakeASheetOfThePersonsFrieze() {
        // The title names the person made current in setUp.
        AddSheetActivity activity = startFromMenu();
        assertEquals("Ajouter une fiche pour Jeanne Martin", text(activity, R.id.title_add_sheet));
        pickFromGallery(activity);
        // Picking a picture swaps the gallery button for the change-image button.
        assertEquals(View.GONE, activity.findViewById(R.id.add_from_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_image).getVisibility());
        type(activity, R.id.edit_text, "Mon jardin");
        type(activity, R.id.date_edit_text, "1975");
        // The right arrow leads to the second page, which holds the three questions.
        click(activity, R.id.arrow_right_layout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_sheet_second_view).getVisibility());
        type(activity, R.id.edit_text_question_1, "Que cultiviez-vous ?");
        type(activity, R.id.edit_text_question_2, "Qui vous aidait ?");
        type(activity, R.id.edit_text_question_3, "Quelle saison préfériez-vous ?");
        click(activity, R.id.layout_save_sheet);

        assertEquals("La fiche « Mon jardin » a été ajoutée à la frise de Jeanne Martin.",
                ShadowToast.getTextOfLatestToast());
        List<Sheet> sheets = frieze(person);
        assertEquals(1, sheets.size());
        Sheet sheet = sheets.get(0);
        assertEquals("Mon jardin", sheet.getName());
        assertEquals("1975", sheet.getDate());
        // A sheet from this form has type "P", a horizontal-image resource and no category.
        assertEquals("P", sheet.getType());
        assertEquals(Sheet.Type.IMAGE_H, sheet.getResourceType());
        assertNull(sheet.getCategory());
        assertEquals(Arrays.asList("Que cultiviez-vous ?", "Qui vous aidait ?", "Quelle saison préfériez-vous ?"),
                sheet.getQuestions());
        // The picture is saved as a JPEG in this month's folder, named with 8 digits, an
        // underscore and 6 digits; the thumbnail inserts _th before .jpg.
        assertTrue(sheet.getResourceName().matches(monthFolder + "/\\d{8}_\\d{6}\\.jpg"));
        assertEquals(sheet.getResourceName().replace(".jpg", "_th.jpg"), sheet.getResourceNameTh());
        // length() is 0 for a missing file, so these checks also prove that both files exist.
        assertTrue(new File(Constants.SAVE_PATH + sheet.getResourceName()).length() > 0);
        assertTrue(new File(Constants.SAVE_PATH + sheet.getResourceNameTh()).length() > 0);

        // the form is empty again for the next sheet
        assertEquals("", text(activity, R.id.edit_text));
        // After a save from the menu, the form goes back to its first page with no picture and
        // stays open.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_from_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_sheet_first_view).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraPictureGoesToTheFriezeOfThePersonsServerId() throws Exception {
        extractor.open();
        // The person gets a server id of "41" before the form opens; frieze(person) must still
        // find the new sheet.
        extractor.setServerId(person, "41");
        extractor.close();
        // Registers an activity for ACTION_IMAGE_CAPTURE so the form finds a camera app to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "org.example.camera.Capture";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        AddSheetActivity activity = startFromMenu();

        // the camera closed without a photo leaves the form without a picture
        click(activity, R.id.add_from_camera);
        // The camera returns RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        type(activity, R.id.edit_text, "La fête du village");
        type(activity, R.id.date_edit_text, "1982");
        click(activity, R.id.layout_save_sheet);
        // With no picture, the save is refused before the title and year are checked, and nothing
        // is stored.
        assertEquals(context.getString(R.string.please_choose_image), ShadowToast.getTextOfLatestToast());
        assertEquals(0, frieze(person).size());

        click(activity, R.id.add_from_camera);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture intent asks for its output at a content URI of the app's own provider.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.teltano.esouvenirs.provider", output.getAuthority());
        // the camera writes its photo where it was asked to
        writePicture(context.getContentResolver().openOutputStream(output), Bitmap.CompressFormat.JPEG);
        // Maps the URI path back to a file by dropping the "/external_files/" prefix:
        // "/external_files/x.jpg" gives x.jpg under getExternalFilesDir(null).
        File taken = new File(context.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        assertTrue(taken.exists());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Handling the result removes the camera's file, once the picture has been taken over by
        // the form.
        assertFalse(taken.exists());

        type(activity, R.id.edit_text, "La fête du village");
        type(activity, R.id.date_edit_text, "1982");
        type(activity, R.id.edit_text_question_1, "Qui dansait ?");
        type(activity, R.id.edit_text_question_2, "Quelle musique ?");
        type(activity, R.id.edit_text_question_3, "Quel mois ?");
        click(activity, R.id.layout_save_sheet);

        List<Sheet> sheets = frieze(person);
        assertEquals(1, sheets.size());
        assertEquals("La fête du village", sheets.get(0).getName());
        // The month folder holds two files: the picture and its thumbnail.
        assertEquals(2, savedPictures().length);
    }

    @Test
    public void picturesPickedFromAnotherAppOrTheDownloadsAreSaved() throws Exception {
        // SharedFiles is registered under another authority, and its cursor carries no file path.
        Robolectric.setupContentProvider(SharedFiles.class, "org.example.files");
        AddSheetActivity activity = startFromMenu();
        pickFromGallery(activity, Uri.parse("content://org.example.files/jardin.png"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_image).getVisibility());
        // The change-image button brings the gallery button back, so a second pick is possible.
        click(activity, R.id.change_image);
        // the downloads list gives a document id without "type:"
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // The shadow resolver serves this downloads URI with the gallery file's bytes.
        shadowOf(context.getContentResolver()).registerInputStream(download, new FileInputStream(Gallery.picture));
        pickFromGallery(activity, download);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.change_image).getVisibility());
        type(activity, R.id.edit_text, "Mon jardin");
        type(activity, R.id.date_edit_text, "1975");
        click(activity, R.id.layout_save_sheet);
        List<Sheet> sheets = frieze(person);
        assertEquals(1, sheets.size());
        // The second pick, the one from the downloads, is the picture that gets saved.
        assertTrue(new File(Constants.SAVE_PATH + sheets.get(0).getResourceName()).length() > 0);
    }

    @Test
    public void formRefusesToSaveWithoutPictureTitleOrYear() {
        AddSheetActivity activity = startFromMenu();
        type(activity, R.id.edit_text, "Mon jardin");
        type(activity, R.id.date_edit_text, "1975");
        // The checks run in the order picture, title, year: each block fixes one of them and
        // breaks the next.
        click(activity, R.id.layout_save_sheet);
        assertEquals(context.getString(R.string.please_choose_image), ShadowToast.getTextOfLatestToast());

        pickFromGallery(activity);
        type(activity, R.id.edit_text, "");
        click(activity, R.id.layout_save_sheet);
        assertEquals(context.getString(R.string.please_text), ShadowToast.getTextOfLatestToast());

        type(activity, R.id.edit_text, "Mon jardin");
        type(activity, R.id.date_edit_text, "");
        click(activity, R.id.layout_save_sheet);
        assertEquals(context.getString(R.string.please_year), ShadowToast.getTextOfLatestToast());

        // "change the picture" takes it away again
        type(activity, R.id.date_edit_text, "1975");
        // Change-image takes the picture away and shows the gallery button and its prompt text
        // again.
        click(activity, R.id.change_image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_from_gallery).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_image_text).getVisibility());
        // Title and year are filled, so only the missing picture is left to refuse the save.
        click(activity, R.id.layout_save_sheet);
        assertEquals(context.getString(R.string.please_choose_image), ShadowToast.getTextOfLatestToast());
        assertEquals(0, frieze(person).size());
    }

    @Test
    public void backReturnsToTheMenuAndLeavesNoPictureToTheNextForm() {
        AddSheetActivity activity = startFromMenu();
        pickFromGallery(activity);
        // Because the form was opened with toMainMenu, back finishes it and starts ChoiceActivity.
        click(activity, R.id.add_sheet_back);
        assertTrue(activity.isFinishing());
        assertEquals(ChoiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the picture left behind is not that of a new form
        activity = startFromMenu();
        type(activity, R.id.edit_text, "Mon jardin");
        type(activity, R.id.date_edit_text, "1975");
        // A new form with no pick must refuse to save, which shows that the earlier picture was
        // not carried over.
        click(activity, R.id.layout_save_sheet);
        assertEquals(context.getString(R.string.please_choose_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sheetEditedFromItsSessionPageIsUpdatedAndShownAgain() throws Exception {
        // a personal sheet of the frieze, as the form stores it
        new File(Constants.SAVE_PATH + "images/2405").mkdirs();
        // The picture the stored sheet points to, in a fixed month folder.
        writePicture(new FileOutputStream(Constants.SAVE_PATH + "images/2405/jardin.jpg"), Bitmap.CompressFormat.JPEG);
        List<String> questions = Arrays.asList("Que cultiviez-vous ?", "Qui vous aidait ?", "Quelle saison ?");
        // Stored with resource type "img_h" and type "P", the values the form itself writes.
        Sheet stored = new Sheet(-1, 0, "Mon jardin", null, "1975", questions, Arrays.asList("", "", ""),
                "images/2405/jardin.jpg", "images/2405/jardin_th.jpg", "img_h", "P", null);
        stored.setIdPerson(person.getId());
        extractor.open();
        extractor.insertSheet(stored);
        extractor.close();
        // The sheet is read back from the database so that it carries the id it got on insertion.
        ArrayList<Sheet> selected = new ArrayList<>(frieze(person));
        // typeSession is set before the session starts; with this value, the edit button is
        // expected to be visible.
        ChoiceActivity.typeSession = context.getString(R.string.byFrieze);
        // beginSession and the selected sheets are passed as extras to the session page.
        Intent sessionIntent = new Intent(context, ScreenSlideSheet.class)
                .putExtra("beginSession", System.currentTimeMillis())
                .putParcelableArrayListExtra("selectedSheet", selected);
        ScreenSlideSheet session = Robolectric.buildActivity(ScreenSlideSheet.class, sessionIntent).setup().get();
        ShadowLooper.idleMainLooper();

        View edit = session.findViewById(R.id.edit_sheet_btn);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        // The edit button starts the form for result; the session's record is then cleared so the
        // intent is not seen again.
        ShadowActivity.IntentForResult opened = shadowOf(session).getNextStartedActivityForResult();
        assertEquals(AddSheetActivity.class.getName(), opened.intent.getComponent().getClassName());
        shadowOf(session).clearNextStartedActivities();

        // Built from the same intent, so the form opens in edit mode, filled with the sheet's
        // values.
        AddSheetActivity form = Robolectric.buildActivity(AddSheetActivity.class, opened.intent).setup().get();
        assertEquals("Modifier la fiche « Mon jardin »", text(form, R.id.title_add_sheet));
        assertEquals("Mon jardin", text(form, R.id.edit_text));
        assertEquals("1975", text(form, R.id.date_edit_text));
        assertEquals("Qui vous aidait ?", text(form, R.id.edit_text_question_2));
        type(form, R.id.edit_text, "Le potager de mon père");
        type(form, R.id.edit_text_question_3, "Quel légume préfériez-vous ?");
        click(form, R.id.layout_save_sheet);

        assertEquals(context.getString(R.string.edit_sheet_success), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // Edit mode finishes with RESULT_OK and the sheet's id, and unlike menu mode it starts no
        // other activity.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        int id = selected.get(0).getId();
        assertEquals(id, shadowOf(form).getResultIntent().getIntExtra("resultSheetForModification", 0));
        extractor.open();
        Sheet updated = extractor.getSheetById(id);
        extractor.close();
        assertEquals("Le potager de mon père", updated.getName());
        // The picture path is unchanged, because no new picture was picked during the edit.
        assertEquals("images/2405/jardin.jpg", updated.getResourceName());
        assertEquals("Quel légume préfériez-vous ?", updated.getQuestions().get(2));

        // Handing the form's result back to the session makes it show the new name.
        shadowOf(session).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Le potager de mon père", ((TextView) session.findViewById(R.id.name_sheet)).getText().toString());
    }
}
