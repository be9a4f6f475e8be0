/*
 * Lists the sheets received in the "sheets" intent extra in a grid, which a spinner can filter to
 * pictures, musics or films, and starts a session in ScreenSlideSheet with the chosen sheets. The
 * full list and the three per-type lists are static and filled in onCreate. Every exit path (home,
 * back, start, a tap in single mode) empties them and resets the shared ChoiceActivity choices.
 * The "parameters" preference picks the mode: "simpleChoice" starts a session on a tap. Otherwise
 * taps toggle a selection, and the start button checks it against the visit limit stored in
 * preferences.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.adapter.GridAdapter;
import com.teltano.esouvenirs.adapter.SpinnerSheetAdapter;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.esouvenirs.utils.EsouvenirsTools;
import com.brimevel.platform.AppManager;
import com.brimevel.tools.Tools;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;

/**
 *  Screen displaying the sheets received for the SESSION, depending on parameters.
 *  The start button sends the selection to the ScreenSlideSheet Activity to start the SESSION.
 *  A showcase sequence walks the user through the buttons.
 */
public class SheetActivity extends Activity {

    public static final String TAG = "SheetActivity";
    /**
     * Static so other screens can read them. The three typed lists are appended to in onCreate, so
     * they depend on each exit clearing them before this screen opens again.
     */
    public static List<Sheet> sheets = new ArrayList<>();
    public static List<Sheet> sheetsFilms = new ArrayList<>();
    public static List<Sheet> sheetsMusics = new ArrayList<>();
    public static List<Sheet> sheetsPictures = new ArrayList<>();
    /**
     * Number of selected VIDEO sheets. Taps in multiple mode raise and lower it, and start and
     * every exit reset it to 0.
     */
    public static int nbrSheetVideo = 0; //nbr video for session check

    private static int NB_SHEET = 0;

    private LinearLayout headerLinearLay;
    SharedPreferences sharedPrefs;



    /**
     * Views kept so presentSheetActivitySequence can target them after onCreate has returned.
     */
    private TextView selectSheetTextViewTuto;
    private TextView nbSelectedSheetTextViewTuto;
    private Button start_btn_tuto;
    private Spinner mySpinner_tuto;
    private Button home_btn_tuto;
    private MaterialShowcaseSequence sequence;
    /**
     * Set when the tutorial button creates a sequence, so onBackPressed knows sequence exists;
     * cleared when back dismisses it.
     */
    private boolean tutoBtnClicked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.grid_sheet);

        headerLinearLay = (LinearLayout) findViewById(R.id.header_linear_lay);
        // Only registers a layout listener; the resize itself happens after the first layout pass.
        setHeightHeader();
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        List<Sheet> selectedSheets = new ArrayList<>();
        //Received sheets
        sheets = getIntent().getParcelableArrayListExtra("sheets");
        NB_SHEET = sheets.size();

        ((TextView) findViewById(R.id.text_view_grid_sheet_type_session)).setText(ChoiceActivity.typeSession);
        final FloatingActionsMenu fabMenu = (FloatingActionsMenu) findViewById(R.id.floating_actions_menu);
        fabMenu.setVisibility(View.GONE);

        final LinearLayout frizeExpLayout = (LinearLayout) findViewById(R.id.frize_explanation);
        frizeExpLayout.setVisibility(View.GONE);

        // frieze session: show the explanation when the frieze is empty, otherwise the floating add/web menu
        if (ChoiceActivity.typeSession.equals(getString(R.string.byFrieze))) {
            // ChoiceActivity.typeSession must be non-null above, since equals is called on it.
            // Both frieze branches lead to the same two behaviours: an empty frieze uses the
            // buttons beside the explanation, otherwise the floating menu entries.
            if (sheets.size() == 0) {
                frizeExpLayout.setVisibility(View.VISIBLE);

                findViewById(R.id.web_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fromWebButtonBehavior();
                    }
                });

                findViewById(R.id.add_sheet_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fromTabButtonBehavior();
                    }
                });
            } else {
                fabMenu.setVisibility(View.VISIBLE);

                findViewById(R.id.fab_web).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fromWebButtonBehavior();
                    }
                });

                findViewById(R.id.fab_tab).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fromTabButtonBehavior();
                    }
                });
            }
        }

        //Split sheets by resource type
        for (Sheet sheet : sheets) {
            if (sheet.getResourceType() == Sheet.Type.VIDEO) {
                sheetsFilms.add(sheet);
            } else if (sheet.getResourceType() == Sheet.Type.AUDIO) {
                sheetsMusics.add(sheet);
            } else {
                // Any sheet that is neither VIDEO nor AUDIO counts as a picture.
                sheetsPictures.add(sheet);
            }
        }
        Log.d(TAG, "sheets.size() : " + sheets.size());
        // getExternalFilesDir can return null when shared storage is unavailable, hence the check
        // before getPath.
        if (getExternalFilesDir(null) != null) {
            Log.d(TAG, getExternalFilesDir(null).getPath());
        }
        // Text view for the title
        final TextView selectSheetTextView = (TextView) findViewById(R.id.text_view_grid_sheet_title);
        selectSheetTextViewTuto = selectSheetTextView;
        // Text view displaying number of selected sheets
        final TextView nbSelectedSheetTextView = (TextView) findViewById(R.id.text_view_nb_selected_sheet);
        nbSelectedSheetTextViewTuto= nbSelectedSheetTextView;
        // Button for start
        final Button startBtn = (Button) findViewById(R.id.btn_start);
        start_btn_tuto = startBtn;
        // Spinner
        final Spinner mySpinner = (Spinner) findViewById(R.id.spinner);
        mySpinner_tuto = mySpinner;



        // Home button and showcase tuto button
        Button home_btn = (Button) findViewById(R.id.home_btn);
        home_btn_tuto= home_btn;
        Button tuto_btn = (Button) findViewById(R.id.tuto_btn);

        // Going home also clears typeSession, which the start paths leave set.
        home_btn.setOnClickListener(v -> {
            Intent goChoiceActivity = new Intent(SheetActivity.this, ChoiceActivity.class);
            nbrSheetVideo = 0;
            ChoiceActivity.tasteChoice = null;
            ChoiceActivity.friseChoice = null;
            ChoiceActivity.typeSession = null;
            sheets.clear();
            sheetsFilms.clear();
            sheetsMusics.clear();
            sheetsPictures.clear();

            startActivity(goChoiceActivity);
            finish();
        });

        tuto_btn.setOnClickListener(v -> {
            tutoBtnClicked = true;
            presentSheetActivitySequence();
        });


        // Creation of the list for spinner
        List<String> spinnerArray= new ArrayList<String>();
        spinnerArray.add(getString(R.string.allSheets));
        spinnerArray.add(getString(R.string.pictures));
        spinnerArray.add(getString(R.string.musics));
        spinnerArray.add(getString(R.string.films));

        /**
         * Custom display of Spinner (only in this activity)
         */
        SpinnerSheetAdapter spinnerSheetAdapter = new SpinnerSheetAdapter(this,R.layout.spinner_sheet_activity, spinnerArray, mySpinner);
        mySpinner.setAdapter(spinnerSheetAdapter);

         // Changing display title
        if (sharedPrefs.getString("parameters", "") != null && sharedPrefs.getString("parameters", "").equals("simpleChoice")) {


            selectSheetTextView.setText(getString(R.string.selecte_one_sheet));
            // Single choice needs neither the counter nor the start button, because a tap starts
            // the session.
            nbSelectedSheetTextView.setVisibility(View.GONE);
            startBtn.setVisibility(View.GONE);
        } else {
            nbSelectedSheetTextView.setText("0 " + getString(R.string.number_selected_sheet));
        }

        /**
         * GridAdapter --> display of list of Documents + behavior of "onClick"
         */
        final GridView gridView = (GridView) findViewById(R.id.gridview);
        // getItemAtPosition reads from whichever adapter is current, so taps resolve against the
        // filtered list on screen.
        gridView.setAdapter(new GridAdapter(sheets, getBaseContext()));

        //Behavior when simpleChoice is selected
        if (sharedPrefs.getString("parameters", "") != null && sharedPrefs.getString("parameters", "").equals("simpleChoice")) {

            // A tap starts a session with the tapped sheet and up to four sheets that follow it in
            // the current list. With 9 items, tapping position 7 sends positions 7 and 8, and
            // tapping 2 sends 2 through 6.
            gridView.setOnItemClickListener((parent, v, position, id) -> {
                // Bounded on the grid's own count: the spinner may have swapped its adapter for
                // a shorter filtered list, which getItemAtPosition reads.
                for (int i = 0; i < 5; i++) {
                    if ((position + i) < gridView.getCount()) {
                        Sheet sheet = (Sheet) gridView.getItemAtPosition(position + i);
                        selectedSheets.add(sheet);
                    }
                }
                // Session start time in milliseconds, passed on as the beginSession extra.
                Long beginSession = System.currentTimeMillis();
                Log.d("beginSession", "beginSession  :" + beginSession);
                Intent nextActivity = new Intent(SheetActivity.this, ScreenSlideSheet.class);
                nextActivity.putExtra("beginSession", beginSession);
                ChoiceActivity.tasteChoice = null;
                ChoiceActivity.friseChoice = null;
                sheets.clear();
                sheetsFilms.clear();
                sheetsMusics.clear();
                sheetsPictures.clear();
                // selectedSheets is its own ArrayList holding the Sheet references, so clearing
                // the static lists above does not empty what is sent, and the cast holds.
                nextActivity.putParcelableArrayListExtra("selectedSheet", (ArrayList<? extends Parcelable>) selectedSheets);
                startActivity(nextActivity);
                finish();
            });

        } else{ // multiple selection


            gridView.setOnItemClickListener((parent, v, position, id) -> {
                // Selection state lives on the Sheet objects, which the filtered lists share with
                // the full list, so a sheet keeps its flag when the spinner switches lists.
                Sheet sheet = (Sheet) gridView.getItemAtPosition(position);

                ImageView imgIcon = (ImageView) v.findViewById(R.id.icon_check);
                // The check icon is hidden first and shown again only when this tap selects the
                // sheet, so it always ends up matching the new state.
                imgIcon.setVisibility(View.GONE);

                if (sheet.isSelected()) {
                    sheet.setSelected(false);
                    // The flag, the list and the video counter change together, so the displayed
                    // count follows the list size.
                    selectedSheets.remove(sheet);
                    if (sheet.getResourceType() == Sheet.Type.VIDEO) {
                        nbrSheetVideo--;
                    }
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    sheet.setSelected(true);
                    selectedSheets.add(sheet);
                    if (sheet.getResourceType() == Sheet.Type.VIDEO) {
                        nbrSheetVideo++;
                    }
                }

                nbSelectedSheetTextView.setText(selectedSheets.size() + " " + getString(R.string.number_selected_sheet));
            });

            // start the session, within the limit of visited sheets
            startBtn.setOnClickListener(v -> {
                // Starts as an alias of selectedSheets and is replaced with a new list only when
                // nothing was selected.
                List<Sheet> selectedSheetsEdited = selectedSheets;
                // Visits already used, read from preferences, with the integer resource as the
                // default when nothing has been stored yet.
                int nbSheetsVisited = sharedPrefs.getInt(getString(R.string.number_sheet_visited), getResources().getInteger(R.integer.number_sheet_visited_default));
                int nbSelectedSheets = selectedSheetsEdited.size();
                // Example with a limit of 10: 7 visited plus 4 selected gives 11, which takes the
                // second branch and reports 3 remaining. 7 visited plus 3 selected gives 10, which
                // starts the session.
                int total = nbSheetsVisited + nbSelectedSheets;

                Log.d(TAG, "nbSheetsVisited = " + nbSheetsVisited + "nbSelectedSheets = " + nbSelectedSheets + "total = " + total);
                // Once the stored count reaches the limit, no session can start from this screen,
                // whatever is selected.
                if (nbSheetsVisited >= Constants.NB_MAX_SHEET_VISIT) {
                    Tools.showToast(getApplicationContext(), getResources().getQuantityString(R.plurals.max_sheets_already_visited, Constants.NB_MAX_SHEET_VISIT, Constants.NB_MAX_SHEET_VISIT));
                } else if (total > Constants.NB_MAX_SHEET_VISIT) {
                    Tools.showToast(getApplicationContext(), getResources().getQuantityString(R.plurals.max_current_sheet_selection, Constants.NB_MAX_SHEET_VISIT - nbSheetsVisited, Constants.NB_MAX_SHEET_VISIT - nbSheetsVisited));
                } else {
                    // if the user selected nothing, pick random sheets up to the remaining visit count
                    if (nbSelectedSheets == 0) {
                        List<Sheet> randomSelectedSheets = new ArrayList<>();
                        // Draws as many indexes as visits remain, from the full list rather than
                        // the filtered one. If fewer sheets exist than visits remain, every sheet
                        // is taken; with no sheets at all, the session starts with an empty list.
                        if (sheets.size() >= Constants.NB_MAX_SHEET_VISIT - nbSheetsVisited) {
                            int[] randomSheets = EsouvenirsTools.chooseUniqueRandomArray(0, sheets.size() - 1,
                                    Constants.NB_MAX_SHEET_VISIT - nbSheetsVisited);
                            for (int i : randomSheets) {
                                randomSelectedSheets.add(sheets.get(i));
                            }
                        } else {
                            randomSelectedSheets.addAll(sheets);
                        }
                        selectedSheetsEdited = randomSelectedSheets;
                        nbSelectedSheets = selectedSheetsEdited.size();
                    }

                    // The stored count grows by the number actually sent, including random picks,
                    // and is written before the activity changes.
                    sharedPrefs.edit().putInt(getString(R.string.number_sheet_visited), nbSheetsVisited + nbSelectedSheets).apply();
                    // The video count is reset because the selection is handed off with this
                    // intent.
                    SheetActivity.nbrSheetVideo = 0;


                    Long beginSession = System.currentTimeMillis();
                    Log.d("beginSession", "beginSession  :" + beginSession);
                    Intent nextActivity = new Intent(SheetActivity.this, ScreenSlideSheet.class);
                    nextActivity.putExtra("beginSession", beginSession);
                    ChoiceActivity.tasteChoice = null;
                    ChoiceActivity.friseChoice = null;
                    sheets.clear();
                    sheetsFilms.clear();
                    sheetsMusics.clear();
                    sheetsPictures.clear();
                    nextActivity.putParcelableArrayListExtra("selectedSheet", (ArrayList<? extends Parcelable>) selectedSheetsEdited);
                    startActivity(nextActivity);
                    finish();
                }
            });
        }

        // Each choice detaches the old adapter and builds a new GridAdapter over the matching
        // static list. Selection flags carry over because the lists share Sheet objects.
        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "position : " + position);

                switch (position) {
                    case 1:
                        gridView.setAdapter(null);
                        gridView.setAdapter(new GridAdapter(sheetsPictures, getBaseContext()));
                        break;
                    case 2:
                        gridView.setAdapter(null);
                        gridView.setAdapter(new GridAdapter(sheetsMusics, getBaseContext()));
                        break;
                    case 3:
                        gridView.setAdapter(null);
                        gridView.setAdapter(new GridAdapter(sheetsFilms, getBaseContext()));
                        break;
                    default:
                        gridView.setAdapter(null);
                        gridView.setAdapter(new GridAdapter(sheets, getBaseContext()));
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed()");
        // While the tutorial shows a step (sequence is non-null once the tutorial button was
        // pressed), back closes the showcase instead of leaving the screen; once it has ended,
        // back leaves.
        if(tutoBtnClicked && sequence.mShowcaseView != null ) {
            tutoBtnClicked=false;
                if (sequence.mShowcaseQueue != null && sequence.mShowcaseQueue.size() > 0) {
                    // Pending steps are removed first and then the visible one is hidden, which
                    // ends the whole walkthrough instead of a single step.
                    while (sequence.mShowcaseQueue.size() > 0) {
                        sequence.mShowcaseQueue.remove();
                    }
                }
                if (sequence.mShowcaseView != null) {
                    sequence.mShowcaseView.hide();
                }
            }else{
            // back to previous activity
            String from = getIntent().getStringExtra("from");
            Intent intent = null;
            if (from == null) {
                intent = new Intent(SheetActivity.this, ChoiceActivity.class);
            } else {
                if (from.equals("Theme")) {
                    intent = new Intent(SheetActivity.this, ThemeActivity.class);
                } else if (from.equals("Decade")) {
                    intent = new Intent(SheetActivity.this, DecadeActivity.class);
                }
            }
            // Same reset as the home button, so the next visit starts with empty static lists and
            // no session choices.
            nbrSheetVideo = 0;
            ChoiceActivity.tasteChoice = null;
            ChoiceActivity.friseChoice = null;
            ChoiceActivity.typeSession = null;
            sheets.clear();
            sheetsFilms.clear();
            sheetsMusics.clear();
            sheetsPictures.clear();
            startActivity(intent);
            finish();
        }
    }



    /**
     * Showcase sequence explaining the buttons of this screen
     */
    private void presentSheetActivitySequence() {
        // Each press builds a new sequence with four steps in screen order. The last step uses the
        // closing label instead of the plain ok.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(10);

        sequence = new MaterialShowcaseSequence(this, "");
        sequence.setConfig(config);
        sequence.addSequenceItem(
                nbSelectedSheetTextViewTuto, //View target
                getString(R.string.tutorial_nbSheetsSelected), //caption text
                getString(R.string.tutorial_ok)
        );
        sequence.addSequenceItem(mySpinner_tuto,
                getString(R.string.tutorial_spinner),
                getString(R.string.tutorial_ok)
        );

        sequence.addSequenceItem(
                start_btn_tuto,
                getString(R.string.tutorial_start),
                getString(R.string.tutorial_ok)
        );
        sequence.addSequenceItem(
                home_btn_tuto,
                getString(R.string.tutorial_home),
                getString(R.string.tutorial_ok_end)
        );
        sequence.start();

    }


    public void fromWebButtonBehavior() {
        // Without a valid subscription the web page is not opened; a toast explains visit mode
        // instead.
        if (!AppManager.getAppManager().isSubscriptionValid()) {
            Tools.showToastBackgroundWhite(SheetActivity.this, getString(R.string.mode_visit_explanation));
        } else {
            // Opens the page in whichever app handles ACTION_VIEW for this URI.
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/souvenirs"));
            startActivity(webIntent);
        }
    }

    public void fromTabButtonBehavior() {
        // Unlike the other exits, this one leaves the full sheets list and the ChoiceActivity
        // choices as they are.
        Intent addSheetActivity = new Intent(SheetActivity.this, AddSheetActivity.class);
        // The add screen is told to return to the main menu, and this screen finishes, so its
        // static filtered lists are emptied here as on the other exits.
        sheetsFilms.clear();
        sheetsMusics.clear();
        sheetsPictures.clear();
        addSheetActivity.putExtra("toMainMenu", true);
        startActivity(addSheetActivity);
        finish();
    }

    // Layout resizing
    public void setHeightHeader() {
        // Resizing waits for a global layout pass, when the header has layout params from its
        // parent.
        ViewTreeObserver vto = headerLinearLay.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16. There the listener runs once;
                // on older versions it stays registered and repeats the same sizing on each
                // layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    headerLinearLay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int height = displayMetrics.heightPixels;
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) headerLinearLay.getLayoutParams();
                // On a display 1920 pixels high, the header becomes 384 pixels. The cast needs the
                // header's parent to be a RelativeLayout.
                rlp.height = (int) (height * 0.2); // header will be 20%
                headerLinearLay.setLayoutParams(rlp);
            }
        });
    }


}
