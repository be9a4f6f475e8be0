/*
 * Runs the form for creating or editing a sheet: a picture from the gallery or camera, a title, a
 * date and three questions. A returned picture is turned upright from its EXIF orientation and
 * scaled into a full copy and a thumbnail. Both are written under Constants.SAVE_PATH in an
 * images/YYMM folder, and their relative names are kept in fields for the save. On save,
 * addSheetToDB checks the picture, title and date, then inserts or updates the sheet through
 * ExtractorEsouvenirs. The static fileUri marks whether a picture is chosen: cameraIntent,
 * onActivityResult, clearImage and setAddSheetForCardModification set it, and addSheetToDB refuses
 * to save while it is null.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.models.Person;
import com.brimevel.tools.BitmapUtils;
import com.brimevel.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddSheetActivity extends Activity {

    private static final String TAG = "AddSheetActivity";
    /**
     * Request codes let onActivityResult tell a camera result from a gallery result.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int PICK_IMAGE_INTO_GALLERY = 1200;

    /**
     * Matched in onRequestPermissionsResult against the request made by checkPermission.
     */
    private static final int PERMISSION_CODE = 200;

    private TextView title, addImageText, changeImage;

    private ImageView addFromCamera, addFromGallery;
    private EditText titleText, chooseDate, question1, question2, question3;
    /**
     * Static, so it outlives a single instance. Before a capture it holds the FileProvider URI the
     * camera writes to. After a picture is saved it holds the file URI of the saved copy. A null
     * value means no picture is chosen.
     */
    private static Uri fileUri;
    /**
     * Temporary capture file from createImageFile; it is deleted once its resized copy has been
     * saved.
     */
    private File photoFile;
    /**
     * Filesystem path of the capture file, used to read its EXIF orientation because the provider
     * URI has no path.
     */
    private String absolutePath;
    private Sheet sheetForModification = null; // if not null it means that we want to modify an existing sheet
    private boolean toMainMenu = false; // if we want to add a sheet from the main menu instead of the gallery
    private Bitmap picture; // the picture chose or catch
    private RelativeLayout firstView, secondView, imageLayout; // layouts with widgets for the two views
    private String [] listTheme; // to display the different themes to choose

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_sheet);
        // Stays null when the launching intent carries no such extra, which selects the new-sheet
        // path.
        sheetForModification = getIntent().getParcelableExtra("sheetForModification");
        // A new form starts without a picture; one left by an earlier form would be saved with it.
        if (savedInstanceState == null) {
            fileUri = null;
        }

        Log.d("HEREPA", "Sheet : " + sheetForModification);

        // Must be built before init, which passes this array to the theme adapter.
        listTheme = new String[]{getString(R.string.theme_perfum), getString(R.string.theme_food_and_gastronomy),
                getString(R.string.theme_big_event), getString(R.string.theme_discovery_and_travel),
                getString(R.string.theme_fine_arts), getString(R.string.theme_music), getString(R.string.theme_cinema),
                getString(R.string.theme_passions_and_hobbies), getString(R.string.theme_slices_of_life)};
        // Read from the launching intent's extras; it is false when the key is absent, so back
        // then only closes the activity.
        toMainMenu = getIntent().getExtras().getBoolean("toMainMenu");
        // Asks for camera and storage permissions if any is missing; the form is built without
        // waiting for the answer.
        checkPermission();
        // Makes sure this month's images folder exists before savePictureLocally or
        // saveThumbnailLocally write into it.
        createDirectory(); // for pictures
        init();

        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.GONE);
        // We resize the layout
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
        // The picture area takes 55% of screen width and 45% of screen height. For example, a
        // 1080x1920 screen gives a 594x864 area.
        params.width = (int)(displayMetrics.widthPixels * 0.55);

        params.height = (int)(displayMetrics.heightPixels * 0.45f);
        imageLayout.setLayoutParams(params);

    }

    /**
     * Find views and do the logic when clicking on them
     */
    public void init() {

        title = (TextView) findViewById(R.id.title_add_sheet);
        firstView = (RelativeLayout) findViewById(R.id.add_sheet_first_view);
        secondView = (RelativeLayout) findViewById(R.id.add_sheet_second_view);
        imageLayout = (RelativeLayout) findViewById(R.id.camera_background);
        addImageText = (TextView) findViewById(R.id.add_image_text);

        titleText = (EditText) findViewById(R.id.edit_text);
        chooseDate = (EditText) findViewById(R.id.date_edit_text);
        question1 = (EditText) findViewById(R.id.edit_text_question_1);
        question2 = (EditText) findViewById(R.id.edit_text_question_2);
        question3 = (EditText) findViewById(R.id.edit_text_question_3);


        // Looks up the add_sheet string by name and fills in the current person's first and last
        // name, so Person.currentPerson must already be set.
        title.setText(getResources().getString(getResources().getIdentifier("add_sheet", "string", getPackageName()),
                    Person.currentPerson.getFirstName()+ " " + Person.currentPerson.getName()));

        addFromGallery = (ImageView) findViewById(R.id.add_from_gallery);

        addFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                galleryIntent();
            }
        });
        addFromCamera = (ImageView) findViewById(R.id.add_from_camera);
        addFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.d("HERE", "CAMERA");
                cameraIntent();
            }
        });


        changeImage = (TextView) findViewById(R.id.change_image);
        changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearImage();
            }
        });
        changeImage.setVisibility(View.GONE);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,R.layout.spinner_textview,listTheme);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown);

        // save button
        findViewById(R.id.layout_save_sheet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = titleText.getText().toString();
                String date = chooseDate.getText().toString();

                // Passes the static fileUri as it stands at click time, so a picture chosen or
                // cleared since then is taken into account.
                addSheetToDB(fileUri, name, date);
            }
        });

        // arrow right
        findViewById(R.id.arrow_right_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The arrows flip between the two pages of the form; only one is visible at a
                // time.
                firstView.setVisibility(View.GONE);
                secondView.setVisibility(View.VISIBLE);
            }
        });

        // arrow left
        findViewById(R.id.arrow_left_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                firstView.setVisibility(View.VISIBLE);
                secondView.setVisibility(View.GONE);
            }
        });

        // back button
        findViewById(R.id.add_sheet_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        // Runs after every view has been found, because filling the form writes into those views.
        if (sheetForModification != null) {
            setAddSheetForCardModification();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The answer is only logged; nothing in the form changes when a permission is denied.
        switch (requestCode) {
            case PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("PERMISSION", "Granted");
                } else {
                    Log.d("PERMISSION", "Denied");
                }
                break;
        }
    }

    /**
     * To get the picture chose from gallery or catch with camera
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Gallery result: the content URI is read into a bitmap, then resolved to a file path so
        // its EXIF orientation can be applied.
        if (requestCode == PICK_IMAGE_INTO_GALLERY && resultCode == RESULT_OK) {
            try {
                fileUri = data.getData();
                picture = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);

                picture = modifyOrientation(picture, getRealPathFromURI(this, fileUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Camera result: the camera wrote into the URI set by cameraIntent, and the orientation is
        // read from the capture file's own path.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

            try {
                picture = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
                picture = modifyOrientation(picture, absolutePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Resize image and save it in mobile
        if (picture != null) {
            // The thumbnail is scaled from the upright full-size bitmap, before that bitmap is
            // itself reduced.
            Bitmap pictureThumbnail = resizePictureForThumbnail(picture);
            picture = resizePicture(picture);
            // These two saves set pictureName and thumbnailName, which addSheetToDB later stores
            // with the sheet.
            File pictureFile = savePictureLocally(picture);
            saveThumbnailLocally(pictureThumbnail);
            // The capture file is no longer needed once its resized copy exists under SAVE_PATH.
            if (photoFile != null) {
                photoFile.delete();
            }
            setImageChoose(picture);
            // From here fileUri names the saved copy, not the camera or gallery source.
            fileUri = Uri.fromFile(pictureFile);
        } else {
            // Nothing was taken or picked (e.g. the camera was cancelled): the camera's URI set by
            // cameraIntent holds no picture, so the form has none.
            fileUri = null;
        }
    }

    /**
     * To select file from gallery
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_INTO_GALLERY);
    }

    /**
     * To capture an image with camera
     */
    private void cameraIntent() {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app can handle the capture intent.
        if (intent.resolveActivity(getPackageManager()) != null) {
            try {
                photoFile = createImageFile();

            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            if (photoFile != null) {

                // The authority is the package name followed by ".provider"; the camera app gets
                // write access to photoFile through this URI.
                fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
                Log.d("URI CameraIntent", fileUri.toString());
                // With EXTRA_OUTPUT the camera writes the full-size image into the given file
                // instead of returning a small bitmap in the result.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent, CAMERA_REQUEST);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name is "sheet_" plus a yyyyMMdd_HHmmss timestamp; createTempFile adds its own
        // unique part before ".jpg".
        String imageFileName = "sheet_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Kept so the camera branch of onActivityResult can read EXIF from the real file.
        absolutePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Relative paths under Constants.SAVE_PATH, shaped images/YYMM/timestamp.jpg and
     * images/YYMM/timestamp_th.jpg. They are filled by the two save methods, or from the edited
     * sheet.
     */
    private String pictureName;
    private String thumbnailName;

    /**
     * On sauvegarde l'image en local, dans le sous-répertoire images/AAMM correspondant à l'année et au mois courants
     */
    public File savePictureLocally(Bitmap finalBitmap) {

        // The guard checks the picture field rather than the argument. It returns null with no
        // file when there is no current picture.
        if (picture == null)
            return null;

        pictureName = "images/" + getDateForDirectory() + "/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File pictureFile = new File(Constants.SAVE_PATH, pictureName);
        try {
            FileOutputStream out = new FileOutputStream(pictureFile);
            // Written as JPEG at quality 100. A write error is only printed, and the File is
            // returned either way.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }


    public File saveThumbnailLocally(Bitmap finalBitmap) {

        if (picture == null)
            return null;

        // Same folder and timestamp pattern as the full picture, with a "_th" suffix that marks
        // the thumbnail.
        thumbnailName = "images/" + getDateForDirectory() + "/" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_th.jpg";
        File pictureFile = new File(Constants.SAVE_PATH, thumbnailName);
        try {
            FileOutputStream out = new FileOutputStream(pictureFile);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pictureFile;
    }


    private void addSheetToDB(Uri fileUri, String title, String date) {
        Log.d(TAG, "File uri  : " + fileUri);
        // The checks run in order: picture, title, then date. The first one that fails shows its
        // toast, and nothing is saved.
        if (fileUri == null) {
            Tools.showToastBackgroundWhite(this,
                    getResources().getString(getResources().getIdentifier("please_choose_image", "string", getPackageName())));
        } else if (title == null || title.equals("")) {
            Tools.showToastBackgroundWhite(this,
                    getResources().getString(getResources().getIdentifier("please_text", "string", getPackageName())));
        } else if (date == null || date.equals("")) {
            Tools.showToastBackgroundWhite(this,
                    getResources().getString(getResources().getIdentifier("please_year", "string", getPackageName())));
        } else {

            // The three questions are saved as typed, even when empty; each one starts with an
            // empty answer.
            List<String> questions, answers;
            questions = new ArrayList<>();
            questions.add(question1.getText().toString());
            questions.add(question2.getText().toString());
            questions.add(question3.getText().toString());
            answers = new ArrayList<>();
            answers.add("");
            answers.add("");
            answers.add("");

            // Save the objet in application local database
            ExtractorEsouvenirs extractor = new ExtractorEsouvenirs(this);
            extractor.open();

            if (sheetForModification != null) { // We just change some information of an existing sheet
                // The stored picture names are either the ones kept from the edited sheet or those
                // of a newly saved picture.
                extractor.updateSheet(sheetForModification.getId(), title, date, pictureName, thumbnailName, questions);
                Tools.showToastBackgroundWhite(this,
                        getResources().getString(getResources().getIdentifier("edit_sheet_success", "string", getPackageName())));
                // We return result to manage Sheet modification
                Intent intentResult = new Intent();
                // The edited sheet's id goes back to the caller in the result before the activity
                // closes.
                intentResult.putExtra("resultSheetForModification", sheetForModification.getId());
                setResult(RESULT_OK, intentResult);
                finish();
            } else {
                // We add a new sheet
                Log.d("HERE", "Add sheet Person server id : " + Person.currentPerson.getServerId());

                Sheet newSheet = new Sheet(-1, 0, title, null, date, questions, answers,
                        pictureName, thumbnailName, "img_h", "P", null);
                // A person with no server id is linked by local id; otherwise the server id string
                // is parsed to an int.
                if (Person.currentPerson.getServerId() == null) {
                    newSheet.setIdPerson(Person.currentPerson.getId());
                } else {
                    newSheet.setIdPerson(Integer.parseInt(Person.currentPerson.getServerId()));
                }
                extractor.insertSheet(newSheet);
                Tools.showToastBackgroundWhite(this,
                        getResources().getString(getResources().getIdentifier("sheet_inserted", "string", getPackageName()),
                                Person.currentPerson.getFirstName(),
                                Person.currentPerson.getName(),
                                title));
            }
            extractor.close();

            // The extractor is closed on both paths, and the form is emptied so another sheet can
            // be entered.
            clearForm();
        }
    }


    /**
     * Resize picture to be displayed in an imageView with dynamic height:
     * a landscape picture is limited to 60% of screen height in height,
     * a portrait picture to 90% of screen height in width
     */
    private Bitmap resizePicture(Bitmap bmp) {

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Log.d("Bitmap Size before", "size h: " + bmp.getHeight());
        Log.d("Bitmap Size before", "size w: " + bmp.getWidth());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Both limits are derived from screen height. For example, with heightPixels 1000 the
        // limits are maxWidth 900 and maxHeight 600. A 4000x3000 landscape image becomes 800x600,
        // and a 3000x4000 portrait image becomes 900x1200.
        int maxWidth = (int) (displayMetrics.heightPixels  * 0.9f);
        int maxHeight = (int) (displayMetrics.heightPixels  * 0.6f);


        // Only the shorter side is checked: a landscape image is limited by height, a portrait
        // image by width. A square image is never scaled. Integer division truncates the other
        // side.
        if (height < width) {
            if (height > maxHeight)
            {
                int newHeight = maxHeight;
                int newWidth = width * newHeight / height;
                bmp = BitmapUtils.getResizedBitmap(bmp, newWidth, newHeight);
            }
        } else if (width < height) {
            if (width > maxWidth)
            {
                int newWidth = maxWidth;
                int newHeight = height * newWidth / width;
                bmp = BitmapUtils.getResizedBitmap(bmp, newWidth, newHeight);
            }
        }

        Log.d("Bitmap Size", "size h: " + bmp.getHeight());
        Log.d("Bitmap Size", "size w: " + bmp.getWidth());

        return bmp;
    }


    /**
     * Resize picture for the thumbnail:
     * a landscape picture is limited to 20% of screen height in height,
     * a portrait picture to 60% of screen height in width
     */
    private Bitmap resizePictureForThumbnail(Bitmap bmp) {
        int height = bmp.getHeight();
        int width = bmp.getWidth();
        Log.d("Bitmap Size before", "size h: " + bmp.getHeight());
        Log.d("Bitmap Size before", "size w: " + bmp.getWidth());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxWidth = (int) (displayMetrics.heightPixels  * 0.6f);
        int maxHeight = (int) (displayMetrics.heightPixels  * 0.2f);

        // For example, with heightPixels 1000 the limits are maxWidth 600 and maxHeight 200. A
        // 4000x3000 image becomes 266x200, since 4000*200/3000 is 266.67 truncated. A 3000x4000
        // image becomes 600x800.
        if (height < width) {
            // height limited to 20% of screen height
            if (height > maxHeight)
            {
                int newHeight = maxHeight;
                int newWidth = width * newHeight / height;
                bmp = BitmapUtils.getResizedBitmap(bmp, newWidth, newHeight);
            }
        } else if (width < height) {
            // width limited to 60% of screen height
            if (width > maxWidth)
            {
                int newWidth = maxWidth;
                int newHeight = height * newWidth / width;
                bmp = BitmapUtils.getResizedBitmap(bmp, newWidth, newHeight);
            }
        }

        Log.d("Bitmap Size", "size h: " + bmp.getHeight());
        Log.d("Bitmap Size", "size w: " + bmp.getWidth());

        return bmp;
    }


    public boolean checkPermission() {
        // Before Android M these permissions are granted at install time, so only newer versions
        // check them at runtime.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // It returns true only when all three permissions are held. Otherwise it requests all
            // three and returns false, before the user has answered.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission gallery is granted");
                return true;
            } else {
                Log.v(TAG, "Permission gallery is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        PERMISSION_CODE);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission  gallery is granted");
            return true;
        }
    }

    public void setImageChoose(Bitmap picture) {
        // The picker icons and hint are hidden, and the picture fills the picture area's
        // background; "change image" is what brings them back.
        addFromCamera.setVisibility(View.GONE);
        addFromGallery.setVisibility(View.GONE);
        addImageText.setVisibility(View.GONE);

        imageLayout.setBackground(new BitmapDrawable(getResources(), picture));
        changeImage.setVisibility(View.VISIBLE);
    }

    public void clearImage() {
        addFromCamera.setVisibility(View.VISIBLE);
        addFromGallery.setVisibility(View.VISIBLE);
        imageLayout.setBackgroundResource(R.drawable.camera_background_shape);
        changeImage.setVisibility(View.GONE);
        addImageText.setVisibility(View.VISIBLE);
        // Clearing the image also empties fileUri and the bitmap, so a save is refused until a
        // new picture is picked.
        fileUri = null;
        picture = null;
    }

    public void clearForm() {
        // Clears the picture first, so fileUri and picture are empty, then the texts, and returns
        // to the first page.
        clearImage();
        titleText.setText("");
        question1.setText("");
        question2.setText("");
        question3.setText("");
        chooseDate.setText("");

        firstView.setVisibility(View.VISIBLE);
        secondView.setVisibility(View.GONE);
    }

    /**
     * Create the directory for the images if not exist
     */
    private void createDirectory() {
        File storageDir;
        // mkdirs also creates any missing parent folders under SAVE_PATH.
        storageDir = new File(Constants.SAVE_PATH + "/images/" + getDateForDirectory());
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
    }

    /**
     * Get the name of the images directory from the current date
     * @return directory name as YYMM
     */
    private String getDateForDirectory() {
        Calendar cal = Calendar.getInstance();
        // The year minus 2000 is not padded, while the month is padded to two digits.
        // Calendar.MONTH counts from zero, hence the increment.
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH);
        month++;
        String directoryName = "" ;
        if (month<10) {
            directoryName = year + "0" + month;
        } else {
            directoryName = "" + year+ month;
        }
        Log.d("HERE", directoryName);
        return directoryName;
    }

    /**
     * To handle correct orientation issue, using the EXIF orientation of the file
     */
    private static Bitmap modifyOrientation(Bitmap bitmap, String src) throws IOException {

        // No file path (the provider gives none): the picture keeps its orientation.
        if (src == null) {
            return bitmap;
        }
        ExifInterface exif = new ExifInterface(src);

        // A file without an orientation tag is treated as normal and left unchanged.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only flips and 90/180/270 rotations are handled; any other EXIF value leaves the bitmap
        // as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flip(bitmap, true, false);
            // The orientation is undone by rotating clockwise by the stated angle; 90 and 270 swap
            // width and height.
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotate(bitmap, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotate(bitmap, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotate(bitmap, 270);

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flip(bitmap, false, true);

            default:
                return bitmap;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap with the matrix returns a transformed copy, and filter=true smooths the
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors along that axis, and 1 leaves the other axis unchanged.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Get absolute image path when selected with gallery; null when the provider gives no cursor
     * or no data column (e.g. a FileProvider).
     */
    private static String getPathForPreV19(Context ctx, Uri uri) {
        String filePath = null;

        String[] projection = {MediaStore.Images.Media.DATA};
        // Asks the provider for the DATA column of the URI itself; the first row, if any, gives
        // the file path.
        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(projection[0]);
            if (columnIndex >= 0) {
                filePath = cursor.getString(columnIndex);
            }
        }
        cursor.close();

        return filePath;
    }

    private static String getPathForV19AndUp(Context ctx, Uri uri) {
        // A media document id has the form type:number, and the part after the colon is the row id
        // in the external images table.
        String wholeID = DocumentsContract.getDocumentId(uri);

        String id = wholeID.split(":")[1];

        String[] column = {MediaStore.Images.Media.DATA};
        String sel = MediaStore.Images.Media._ID + "=?";

        Cursor cursor = ctx.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, new String[]{id}, null);

        // Returns an empty string when no image row matches the id.
        String filePath = "";

        int columnIndex = cursor.getColumnIndex(column[0]);

        if (cursor.moveToFirst()) {
            filePath = cursor.getString(columnIndex);
        }
        cursor.close();
        return filePath;
    }

    private static String getRealPathFromURI(Context ctx, Uri uri) {
        // A media document URI is recognised by its text containing
        // "com.android.providers.media.documents"; only its id holds a media row id. Other URIs,
        // downloads documents included, go through the direct DATA query.
        boolean isMediaDocument = String.valueOf(uri).contains("com.android.providers.media.documents");
        // Media document URIs only exist from KitKat on, so older versions always use the direct
        // query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isMediaDocument) {
            return getPathForV19AndUp(ctx, uri);
        } else {
            return getPathForPreV19(ctx, uri);
        }
    }
    public void setAddSheetForCardModification() {

        // The edited sheet must have at least three questions, since items 0 to 2 are read.
        title.setText(getResources().getString(R.string.modify_form, sheetForModification.getName()));
        titleText.setText(sheetForModification.getName());
        chooseDate.setText(sheetForModification.getDate());
        List<String> questions = sheetForModification.getQuestions();
        question1.setText(questions.get(0));
        question2.setText(questions.get(1));
        question3.setText(questions.get(2));

        // picture
        File file = new File(Constants.SAVE_PATH, sheetForModification.getResourceName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        setImageChoose(myBitmap);
        fileUri = Uri.fromFile(file);
        // The existing file names are kept, so an update without a new picture keeps the same
        // files.
        pictureName = sheetForModification.getResourceName();
        thumbnailName = sheetForModification.getResourceNameTh();
    }

    /**
     * Goes back to the choice menu when the activity was opened from it
     */
    @Override
    public void onBackPressed() {
        // The base call finishes the activity. When it was opened from the main menu, the choice
        // screen is then started again.
        super.onBackPressed();

        if (toMainMenu) {
            Intent intent = new Intent(this, ChoiceActivity.class);
            startActivity(intent);
            }
        this.finish();
    }
}
