/*
 * Runs the app's welcome screen and the start-up flow behind it. The buttons open dialogs to
 * create or pick a local profile, sync data, resources or the app, show information, replay a
 * tutorial or subscribe; chosen profiles go into the shared static Person.currentPerson before
 * ChoiceActivity starts. manageDialogs works as a state machine on the inherited currentStep and
 * the subscription mode. It picks at most one next action: device verification, synchronization, a
 * subscription prompt, the information screen, or a resource check that may need a storage
 * permission. Activities started for a result use request code 0, and onActivityResult moves
 * currentStep on after verification so the next manageDialogs pass can continue.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.adapter.SpinnerAdapter;
import com.teltano.esouvenirs.adapter.SpinnerSheetAdapter;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;
import com.teltano.esouvenirs.utils.Constants;
import com.teltano.stimart.common.activities.DeviceVerificationActivity;
import com.teltano.stimart.common.activities.InformationActivity;
import com.teltano.stimart.common.activities.MainActivity;
import com.teltano.stimart.common.activities.UpdateAppActivity;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.SubscribeAndAddAccount;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnItemSelectedListener so the profile spinner in the connection dialog can report its
 * position into indice.
 */
public class WelcomeActivity extends MainActivity implements AdapterView.OnItemSelectedListener {

	private static final String SHOWCASE_ID = "";
	private static String TAG = "Welcome";

	public static boolean deviceVerified = false;
	public static ProgressDialog dialog;

	/**
	 * Set when the tutorial is started from its button; onBackPressed checks it with sequence to
	 * decide whether back closes the tutorial or finishes the activity.
	 */
	boolean tutoBtnClicked = false;
	Dialog dialogIdentificationDevice;
	Dialog dialogProfileConnection;
	Dialog dialogSyncUpdate;
	Dialog dialogAboutUs;
	ExtractorEsouvenirs extractorEsouvenirs;
	SharedPreferences sharedPrefs;

	MaterialShowcaseSequence sequence;

	Button identificationBtn;
	View.OnClickListener quitListener;
	View.OnClickListener backToMenuListener;
	View.OnClickListener identificationListener;
	boolean CHECK_UPDATE = true;
	boolean BACK_TO_MENU = true;
	/**
	 * Set by the sync and information dialog initializers; manageDialogs clears it and returns
	 * early once while the subscription is authorized, so its flow does not run again.
	 */
	boolean skipOnResume = false;

	//Resources
	boolean doResources;
	//Verification
	boolean doVerification;
	//Synchro
	boolean doSynchro;
	//Subscription
	boolean doSubscription;
	boolean doSubscriptionForVisit;
	boolean doSubscriptionInfoEnded; // for home mode

	//common
	boolean authorized;
	AppManager appManager;

	TextView identificationText;
	String toastText;
	EditText birthdateET;
	EditText firstNameET;
	EditText nameET;
	RadioGroup radioGroup;

	/**
	 * Holds profile ids in the same order as the pseudo list shown in the spinner, so spinner
	 * position indice picks the matching id.
	 */
	int[] ids;
	int indice;
	Spinner pseudoSpinner;
	ArrayAdapter<String> spinnerArrayAdapter;

	private SimpleDateFormat dateFormatter;
	private DatePickerDialog fromDatePickerDialog;

	/*************************************************************/
	//User

	private Spinner spinnerDay;
	private Spinner spinnerMonth;
	private Spinner spinnerYear;
	private Button createAccountBtn;
	private Button connectionBtn;
	private Button synchroBtn;
	private Button informationsBtn;
	private Button tutoBtn;
	private Button subscribeBtn;

	private SubscribeAndAddAccount subscribeAndAddAccount;

	/********************************************************************************/
	//methods

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since Android does not allow window features to be
		// requested once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // il faut enlever la barre de titre du haut
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_welcome);

		// preferences and sharedPrefs both point to the default shared preferences, so values
		// written through one can be read through the other.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		extractorEsouvenirs = new ExtractorEsouvenirs(this);
		// Opened and closed right away, so the database is closed afterwards; each later use opens
		// and closes it around its own queries.
		extractorEsouvenirs.open();
		extractorEsouvenirs.close();


		// Inherited field used for person inserts; onDestroy closes it and sets it to null.
		extractor = new Extractor(this);
		Log.d("extractorEsouvenirs", "SET");

		// stimart code
		appManager = AppManager.getAppManager(this); // initialise l'instance de AppManager
		AppResourcesManager.getAppResourcesManager(this); // initialise l'instance de AppResourcesManager

		// Development builds point the server URLs at the test service; other builds set up
		// Bugsnag error reporting and tag reports with the device serial number.
		if(Tools.isDevelopmentMode(this)){
			ConnectionConstants.setBaseUrl("https://test.app-service.example/app?newPilotSession=true", "https://test.app-service.example/app?newPilotSession=true",
                    "http://test.app-service.example/pilot?service=", "", "");
		}
		else{
			Bugsnag.init(this);
			Bugsnag.addToTab("User", "Serial Number", AppManager.getAppManager().getSerialNumber());
		}
		// Every new instance starts the manageDialogs state machine from its first step.
		currentStep = STEP_START;

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Ends with a separator so other code can append a file name straight to it.
		Constants.SAVE_PATH =  AppResourcesManager.getAppResourcesManager().getPathResources() + File.separator;

		Log.d("savePath", "is " + Constants.SAVE_PATH);

		// Built now rather than on first use because showDialogIdentification reads its spinner
		// and assumes dialogProfileConnection already exists.
		initializeDialogIdentification();



		/********************************************************/
		//User

		createAccountBtn = (Button) findViewById(R.id.create_acount_btn);
		createAccountBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A JSONException is only printed, so the click then does nothing more.
					showDialogCreatePerson();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		connectionBtn = (Button)findViewById(R.id.connect_btn);
		connectionBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WelcomeActivity.this.showDialogIdentification();
			}
		});


		synchroBtn = (Button)findViewById(R.id.updated_btn);
		synchroBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on the first click only; the initializer also sets skipOnResume.
				if (dialogSyncUpdate == null)
					initializeDialogSyncUpdate();
				dialogSyncUpdate.show();
			}
		});

		informationsBtn = (Button)findViewById(R.id.informations_btn);
		informationsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialogAboutUs == null)
					initializeDialogInformation();
				dialogAboutUs.show();
			}
		});

		tutoBtn = (Button)findViewById(R.id.tuto_btn);
		tutoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tutoBtnClicked = true;
				presentWelcomeShowcaseSequence();
			}
		});

		subscribeBtn = (Button)findViewById(R.id.subcribe_btn);

		Log.d(TAG, "SUBSCRIPTION : " + (AppManager.getAppManager().isSubscriptionValid()));
		// Hidden only when mode is neither "visit" nor empty and the subscription is valid. For
		// example, a valid "subscription" mode hides it, while "visit" keeps it shown whatever the
		// subscription state. manageDialogs can make it visible again.
		if (( ! AppManager.getAppManager().getMode().equals("visit") && ! AppManager.getAppManager().getMode().equals("")) && AppManager.getAppManager().isSubscriptionValid()) {
			subscribeBtn.setVisibility(View.INVISIBLE);
		}

		subscribeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WelcomeActivity.this.activateSubscription();
			}
		});

	}

	/**
	 * Builds a new six-step tutorial that points at each welcome button in screen order, ending on
	 * the tutorial button with its own closing label, and starts it; onBackPressed reads the
	 * sequence's queue and current view.
	 */
	public void presentWelcomeShowcaseSequence() {
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(10L); // delay between each showcase view

		sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);

		sequence.setConfig(config);

		sequence.addSequenceItem(createAccountBtn,
				getString(R.string.tutorial_create_account), getString(R.string.tutorial_ok));

		sequence.addSequenceItem(connectionBtn,
				getString(R.string.tutorial_connection), getString(R.string.tutorial_ok));

		sequence.addSequenceItem(synchroBtn,
				getString(R.string.tutorial_synchro),
				getString(R.string.tutorial_ok));

		sequence.addSequenceItem(informationsBtn,
				getString(R.string.tutorial_info),
				getString(R.string.tutorial_ok));

		sequence.addSequenceItem(subscribeBtn,
				getString(R.string.tutorial_buy),
				getString(R.string.tutorial_ok));

		sequence.addSequenceItem(tutoBtn,
				getString(R.string.tutorial_tuto),
				getString(R.string.tutorial_ok_end));

		sequence.start();
	}

	/**
	 * Returns true only when both resource directories exist and the version name stored under
	 * "current_version_name" equals the running app's. Otherwise it starts SynchronizationActivity
	 * with autoLaunch true and type "resources", not for a result, and returns false so
	 * manageDialogs does not mark the flow done.
	 */
	public boolean testResources() {
		Log.d(TAG, "testResources()");
		//control resources
		if (!hasRessources()) {
			// resources missing -> SynchronizationActivity in order to download them
			nextActivity(SynchronizationActivity.class, false, "autoLaunch", true, "type","resources");
		} else {
			//resources present -> control version of the application
			String currentVersionName = preferences.getString("current_version_name", "");
			Log.d(TAG, "testResources() : currentVersionName=" + currentVersionName + ", " + AppManager.getAppManager().getVersionName());
			if (!currentVersionName.equals(AppManager.getAppManager().getVersionName())) {
				// app has recently been updated, need resources version checking
				Log.i(TAG, "application updated, need to check resources updates");
				nextActivity(SynchronizationActivity.class, false, "autoLaunch", true, "type","resources");
			} else {
				// go on
				return true;
			}
		}
		return false;
	}

	/*
	checking whether audios and images directories exist in the device
	return true if both directories exist, false if not
	 */
	public boolean hasRessources() {
		Log.d(TAG, "hasRessources()");
		// Only existence is checked: an empty audio or image directory still counts as present.
		File audioDir = new File(AppResourcesManager.getAppResourcesManager().getPathAudios());
		File imagesDir = new File(AppResourcesManager.getAppResourcesManager().getPathImages());
		if (!audioDir.exists() || !imagesDir.exists()) {
			Log.e(TAG, "resources files not complete");
			return false;
		}
		return true;
	}

    /**
     * Builds the profile form. Each date spinner has a placeholder label at position 0, so a
     * selected position n stands for day n, month n (Calendar month n-1) or the n-th year in the
     * list. Validation and saving happen in the confirm button's handler.
     */
    @Override
    public void initializeDialogCreateProfile() {

        Log.d(TAG, "initializeDialogCreateProfile()");

        dialogCreateProfile = new Dialog(this);
        WelcomeActivity.initDialog(dialogCreateProfile);
        dialogCreateProfile.setContentView(R.layout.dialog_manage_profile);

        firstNameET = (EditText)dialogCreateProfile.findViewById(R.id.firstname);
        nameET = (EditText)dialogCreateProfile.findViewById(R.id.name);

        // spinner day
        List<String> daysList = new ArrayList<String>();
        daysList.add(getString(R.string.day));
        // Offers 1 to 31 for every month. Calendar is lenient by default, so 31 with February
        // rolls over into March; in a non-leap year it gives 3 March.
        for (int i = 1; i < 32; i ++) {
            daysList.add(i + "");
        }
        spinnerDay = (Spinner)dialogCreateProfile.findViewById(R.id.spinner_day);
        spinnerDay.setAdapter(new SpinnerSheetAdapter(this, R.layout.spinner_sheet_activity,
                daysList, spinnerDay));

        // spinner Month
        List<String> monthsList = new ArrayList<String>();
        monthsList.add(getString(R.string.month));
        monthsList.add(getString(R.string.jan));
        monthsList.add(getString(R.string.feb));
        monthsList.add(getString(R.string.mar));
        monthsList.add(getString(R.string.apr));
        monthsList.add(getString(R.string.may));
        monthsList.add(getString(R.string.jun));
        monthsList.add(getString(R.string.jul));
        monthsList.add(getString(R.string.aug));
        monthsList.add(getString(R.string.sep));
        monthsList.add(getString(R.string.oct));
        monthsList.add(getString(R.string.nov));
        monthsList.add(getString(R.string.dec));

        spinnerMonth = (Spinner)dialogCreateProfile.findViewById(R.id.spinner_month);
        spinnerMonth.setAdapter(new SpinnerSheetAdapter(this,
                R.layout.spinner_sheet_activity, monthsList, spinnerMonth));

        // spinner year
        List<String> yearsList = new ArrayList<String>();
        yearsList.add(getString(R.string.year));
        // Years 1910 to 2017 inclusive, 108 entries after the placeholder.
        for (int i = 1910; i <= 2017; i ++) {
            yearsList.add(i + "");
        }

        spinnerYear = (Spinner)dialogCreateProfile.findViewById(R.id.spinner_year);
        spinnerYear.setAdapter(new SpinnerSheetAdapter(this, R.layout.spinner_sheet_activity,
                yearsList, spinnerYear));

		radioGroup = (RadioGroup) dialogCreateProfile.findViewById(R.id.radiogroup);


        Button cancelBtn = (Button) dialogCreateProfile.findViewById(R.id.button_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCreateProfile.dismiss();
            }
        });

        Button okBtn = (Button) dialogCreateProfile.findViewById(R.id.button_confirm);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


				// sex stays empty when neither radio button is checked, and the validation below
				// rejects that.
				String sex = "";
				if (radioGroup.getCheckedRadioButtonId() == R.id.male) {
					sex = getString(R.string.sex_m);
				} else if (radioGroup.getCheckedRadioButtonId() == R.id.female) {
					sex = getString(R.string.sex_f);
				}
				String firstname = firstNameET.getText().toString().trim();
				String name = nameET.getText().toString().trim();
				// Checks run in the order name, first name, sex; only the first failure is toasted
				// and the dialog stays open for correction.
				if(name.equals("")){
					Tools.showToast(getApplicationContext(), getString(R.string.wrong_name));
				}
				else if(firstname.equals("")){
					Tools.showToast(getApplicationContext(), getString(R.string.wrong_firstname));
				}
				else if(sex.equals("")){
					Tools.showToast(getApplicationContext(), getString(R.string.wrong_sex));
				}
				else {

					// Zero means the placeholder was left selected.
					int day = 0;
					if (spinnerDay.getSelectedItemPosition() != 0) {
						day = Integer.parseInt(spinnerDay.getSelectedItem().toString());
					}
					int month = 0;
					if (spinnerMonth.getSelectedItemPosition() != 0) {
						// Position 1 (January) becomes Calendar month 0.
						month = spinnerMonth.getSelectedItemPosition() - 1;
					}
					int year = 0;
					if (spinnerYear.getSelectedItemPosition() != 0) {
						year = Integer.parseInt(spinnerYear.getSelectedItem().toString());
					}

					Log.d("day", day + "");
					Log.d("month ", month + "");
					Log.d("year", year + "");

					Person person = new Person(firstname, name, null, sex);
					// The birthdate is set only when both day and year were chosen. An unchosen
					// month stays 0, so day 15 with year 1950 and no month gives 15 January 1950.
					// The time-of-day fields keep the current time from getInstance.
					if (day != 0 && year != 0) {
						Calendar cal = Calendar.getInstance();
						cal.set(year, month, day);

						Log.d("Calendar", cal.getTime().toString());
						person.setBirthdate(cal.getTime());
					}
					dialogCreateProfile.dismiss();
					extractor.open();
					// The id comes from getResidentNumber before the insert; the row id that
					// insertPerson returns is only logged.
					person.setId(extractor.getResidentNumber());
					long id = extractor.insertPerson(person);
					Log.d(TAG, "Id person insert = " + id);
					// Static field shared with other code; it is set before ChoiceActivity starts.
					Person.currentPerson = person;
					Log.d(TAG, "currentPerson" + Person.currentPerson);
					extractor.close();


					Intent intent = new Intent(WelcomeActivity.this, ChoiceActivity.class);
					startActivity(intent);
				}



			}
        });
    }

	/**
	 * Builds the profile-connection dialog once. Its spinner is filled each time by
	 * showDialogIdentification, and confirming loads the person whose id matches the selected
	 * spinner position.
	 */
	public void initializeDialogIdentification(){
		Log.d(TAG, "initializeDialogIdentification()");

		dialogProfileConnection = new Dialog(this);
		WelcomeActivity.initDialog(dialogProfileConnection);

		dialogProfileConnection.setContentView(R.layout.dialog_profile_connection_layout);


		Button okBtn = (Button)dialogProfileConnection.findViewById(R.id.button_profile_connection);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				extractorEsouvenirs.open();
				// Relies on ids from the last showDialogIdentification and on indice from
				// onItemSelected; the id from ids is then set on the loaded person.
				Person.currentPerson = extractorEsouvenirs.getPersonById(ids[indice]);
				Person.currentPerson.setId(ids[indice]);

				Log.d("id current Person", "id current Person :" + Person.currentPerson.getId());
				extractorEsouvenirs.close();

				Intent intent = new Intent(WelcomeActivity.this, ChoiceActivity.class);
				dialogProfileConnection.dismiss();
				startActivity(intent);

			}
		});

		Button backBtn = (Button)dialogProfileConnection.findViewById(R.id.button_back_connection);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogProfileConnection.dismiss();
			}
		});

		// initDialog makes the dialog cancelable by back or an outside touch; either way it is
		// dismissed.
		dialogProfileConnection.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialogProfileConnection.dismiss();
			}
		});
	}

	/**
	 * Reloads ids and pseudos from the database on every call. With no profiles it toasts and
	 * shows the create-profile dialog, building it on first need; otherwise it puts a new adapter
	 * on the spinner and shows the connection dialog.
	 */
	public void showDialogIdentification()  {

		extractorEsouvenirs.open();
		ids = extractorEsouvenirs.getIds();
		Log.d("ids", "ids : " + ids.length);
		List<String> spinnerArray = extractorEsouvenirs.getAllPersonPseudo();
		extractorEsouvenirs.close();

		if (spinnerArray.size() == 0) {
			Tools.showToast(getApplicationContext(), getString(R.string.zero_profile));

			if (dialogCreateProfile == null) {
				initializeDialogCreateProfile();
			}

			dialogCreateProfile.show();
		} else {
			// Uses the dialog built in onCreate, so initializeDialogIdentification must have run
			// first.
			pseudoSpinner = (Spinner) dialogProfileConnection.findViewById(R.id.spinner);
			pseudoSpinner.setAdapter(new SpinnerAdapter(this, R.layout.custom_spinner, spinnerArray, pseudoSpinner));
			pseudoSpinner.setOnItemSelectedListener(this);
			dialogProfileConnection.show();
		}

	}


	/**
	 * Builds the sync/update dialog once and sets skipOnResume, so the next manageDialogs pass
	 * returns early when authorized.
	 */
	public void initializeDialogSyncUpdate(){
		skipOnResume = true;

		dialogSyncUpdate = new Dialog(this);

		WelcomeActivity.initDialog(dialogSyncUpdate);

		dialogSyncUpdate.setContentView(R.layout.dialog_synchro_update_layout);

		Button updateApp = (Button)dialogSyncUpdate.findViewById(R.id.updateApp);
		Button updateRes = (Button)dialogSyncUpdate.findViewById(R.id.updateRes);
		Button syncroProfil = (Button)dialogSyncUpdate.findViewById(R.id.syncroProfils);
		Button back = (Button)dialogSyncUpdate.findViewById(R.id.back_btn);
        Button tuto = (Button) dialogSyncUpdate.findViewById(R.id.tuto_btn);

		final WelcomeActivity context = this;

		updateRes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resource sync needs a connection, a valid subscription and a mode other than
				// "visit"; otherwise a toast explains why. It starts with autoLaunch false and
				// type "resources".
				if(Http.isOnline(getApplicationContext())) {
					if (AppManager.getAppManager().isSubscriptionValid() && ! AppManager.getAppManager().getMode().equals("visit")) {
						dialogSyncUpdate.dismiss();
						nextActivity(SynchronizationActivity.class, false, "autoLaunch", false, "type","resources");
					}
					else {
						Tools.showToast(context, getString(R.string.no_synchro_in_visit_mode));
					}
				}
				else {
					Tools.showToast(context, getString(R.string.pbconnection));
				}
			}
		});
		syncroProfil.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("AppMan", String.valueOf(AppManager.getAppManager().isSubscriptionValid()));
				Log.d("visit",String.valueOf(AppManager.getAppManager().getMode().equals("visit")));

				if(Http.isOnline(getApplicationContext())) {
					if (AppManager.getAppManager().isSubscriptionValid() && ! AppManager.getAppManager().getMode().equals("visit")) {
						dialogSyncUpdate.dismiss();
						Log.e("SynchroActivity", "SynchroActivity launched");
						// Same checks as resource sync, but with type "data".
						nextActivity(SynchronizationActivity.class, false, "autoLaunch", false, "type", "data");
					}
					else {
						Tools.showToast(context, getString(R.string.no_synchro_in_visit_mode));
					}
				}
				else {
					Tools.showToast(context, getString(R.string.pbconnection));
				}
			}
		});
		updateApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// App update checks neither connectivity nor subscription.
				dialogSyncUpdate.dismiss();
				startActivity(new Intent(WelcomeActivity.this, UpdateAppActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogSyncUpdate.dismiss();
			}
		});
        // Opens the sync tutorial without dismissing this dialog.
        tuto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, TutoSynchroActivity.class);
                startActivity(intent);
            }
        });
	}

	@Override
	public void initializeDialogInformation() {
		skipOnResume = true;
		// The returned dialog is shown here; the button handler then calls show on it again.
		dialogAboutUs = com.teltano.stimart.utils.Tools.showDialogInformation(this, preferences);
		dialogAboutUs.show();
	}

	/**
	 * Styling shared by every dialog here. Callers must call setContentView after this, because
	 * the no-title feature has to be requested before content is set. The dialog can be canceled
	 * by back or an outside touch, and the dim behind it is cleared.
	 */
	public static void initDialog(Dialog dialog) {
		// Put some changes in every dialog box
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_dialog_menu);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
							   long id) {

		// Only the profile spinner updates indice; other adapters are ignored.
		if(parent == pseudoSpinner){
			indice = position;
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    private void setDatePickerDialog(final EditText field) {
		dateFormatter = new SimpleDateFormat(getResources().getString(R.string.date_format));

		Calendar newCalendar = Calendar.getInstance();
		fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				field.setText(dateFormatter.format(newDate.getTime()));
			}

		},1930, 0, 1);

		fromDatePickerDialog.getDatePicker().setCalendarViewShown(false);
	}


	/**
	 * Starts by resetting all do* flags and reading whether the subscription is valid. An expired
	 * end date downgrades that to "KO". Then it sets flags from currentStep and mode and acts on
	 * the first one set, in this order: verification, synchro, subscription, visit subscription,
	 * information, resources. Only verification and synchro change currentStep before they launch.
	 * A missing storage permission leaves the step as it was so a later pass can retry.
	 */
	@Override
	public void manageDialogs() {

		Log.d("----- onResume", "currentStep = " + currentStep);


		doVerification = false;
		// device already verified, only start synchronization if synchro needed and start validation in activities otherwise


		doSynchro = false;
		// Inform if there is an update


		doResources = false;
		// check resources and control version of the application


		doSubscription = false;
		//do subscription

		doSubscriptionForVisit = false;
		//do subscription for visit

		doSubscriptionInfoEnded = false;
		//for home mode

		authorized = AppManager.getAppManager().isSubscriptionValid();
		Log.d(TAG, "authorized " + authorized + ", skipOnResume " + skipOnResume);

		// For example, an end date of today or earlier makes isDateValid false, so the
		// subscription is marked "KO" in AppManager and under "subscriptionState" in preferences.
		if(authorized && !isDateValid()){
			authorized = false;
			AppManager.getAppManager().setIsSubscriptionValid("KO");
			preferences.edit().putString("subscriptionState", "KO").commit();
		}

		// Skipping applies only while authorized, so unauthorized users still get their prompts
		// after the sync or information dialog.
		if(authorized && skipOnResume){
			skipOnResume = false;
			return;
		}

		String mode = AppManager.getAppManager().getMode();
		Log.d("mode et institutionType", mode + " | " + sharedPrefs.getString("type", ""));

		if (currentStep == Constants.STEP_START) {
			// first time on this page
			Log.d("verification step", "verification");
			// An empty mode means no mode has been set: deleteAPK runs, then device verification.
			if (mode.equals("")) {
				// no mode yet: delete the apk file and verify the device
				deleteAPK();

				//doVerification
				doVerification = true;

			} else if (mode.equals("visit")) {
				// Unauthorized visit mode asks to buy. When authorized, being online sends the
				// device to verification, and being offline goes straight to the resource check.
				if(!authorized){
					// demander account
					doSubscriptionForVisit = true;
				}
				else{
					Log.d(TAG,"testIdentification() : test Internet : authorized=" + Http.isOnline(getApplicationContext()));
					if(Http.isOnline(getApplicationContext())){
						//doVerification
						doVerification = true;
					}
					else{
						//doResources
						doResources = true;
					}

				}
			} else if (mode.equals("subscription")) {

				if(! authorized){

					// Unauthorized subscription mode prompts to subscribe and shows the button
					// when isHome holds; otherwise it only opens the information screen.
					if(AppManager.getAppManager().isHome(sharedPrefs)){
						//doSubscription
						doSubscription = true;
						Log.d("doSubscription","is set to TRUE mode esquels sub -> isHome");
						subscribeBtn.setVisibility(View.VISIBLE);
					}
					else{
						doSubscriptionInfoEnded = true;
					}

				}else{
					//doResources
					doResources = true;
				}
			}

		}

		else if(currentStep == Constants.STEP_VERIFICATION_FAILURE){
			//do inscription  ET connect in case of failed verification of an authorized/inscribed user
			subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(this);
			// just display connection window
			if(!subscribeAndAddAccount.getDialogConnectOrSignUp(true).isAdded()){
				subscribeAndAddAccount.getDialogConnectOrSignUp(true).show(getFragmentManager(),"Connexion");
			}
			Log.d("SUBSCRIBE",subscribeAndAddAccount.getDialogConnectOrSignUp(true).getId()+"");
			return;
		}

		else if (currentStep == Constants.STEP_VERIFICATION_SUCCESS) {
			Log.d("verification step", "verification to synchro");
			// device verified successfully
			if(!authorized){
				//doSubscription
				doSubscription = true;
				Log.d("doSubscritpion","is set to TRUE, !authorized");

			} else {

				// After a successful verification, an authorized visit mode only checks resources;
				// other modes synchronize data first.
				if(mode.equals("visit")){
					//doResources
					doResources = true;
				}
				else{
					//doSynchro
					doSynchro = true;
				}

			}

		} else if(currentStep == Constants.STEP_VISIT) {

			// Remaining visits are 20 minus the sheets already visited; for example, 5 visited
			// shows 15. A guest person dated today becomes the current person.
			int numberSheets = sharedPrefs.getInt(getString(R.string.number_sheet_visited),
					getResources().getInteger(R.integer.number_sheet_visited_default));

			Tools.showToast(getApplicationContext(),
					String.format(getResources().getText(R.string.visit_limit).toString(), 20 - numberSheets));

			Person guest = new Person(getString(R.string.app_name), getString(R.string.guest), new Date(), Person.sexm);
			Log.d(TAG, "Guest : " + guest.toString());

			Person.currentPerson = guest;

			doResources = true;

		} else if (currentStep == Constants.STEP_LOGIN_SUCCESS) {

			// Checks the subscription again rather than the local authorized value, which may have
			// been downgraded above.
			if(! AppManager.getAppManager().isSubscriptionValid() || AppManager.getAppManager().getMode().equals("visit")){

				//do Resources
				doResources = true;
			}
			else{
				//do Synchro
				doSynchro = true;
			}

		} else if (currentStep == Constants.STEP_SYNCHRO) {
			// finished synchronization
			// check version of the application

			doResources = true;
		} else if (currentStep == Constants.STEP_CREATE_ACCOUNT_SUCCESS) {
			doResources = true;
		}

		Log.d("onResume", "doVerification : " + doVerification + " and doSynchro : " + doSynchro);
		Log.d("onResume", "mode :" + mode + " doSubscription :" + doSubscription + ", " + doSubscriptionForVisit + ", " + doSubscriptionInfoEnded);


		// Verification is launched for a result so onActivityResult can move the step to success
		// or failure.
		if (doVerification) {
			Log.d("doVerification", "doVerif");
			currentStep = Constants.STEP_VERIFICATION;
			nextActivity(DeviceVerificationActivity.class, true);
		} else if (doSynchro) {
			// Moving to STEP_SYNCHRO first means the next pass after synchronization goes to the
			// resource check.
			currentStep = Constants.STEP_SYNCHRO;
			Log.d("synchro step", "synchro");
			nextActivity(SynchronizationActivity.class, true, "autoLaunch", true, "type", "data");
		} else if (doSubscription) {
			activateSubscription();
		} else if (doSubscriptionForVisit) {

			String text = getResources().getString(R.string.subscription_text_for_visit_expired);
			text = String.format(text, getResources().getString(R.string.subscription_price));
			SubscribeAndAddAccount subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(this);

			subscribeAndAddAccount.showDialogSubscribe(getResources().getString(R.string.subscription),
					text,
					getResources().getString(R.string.subscribe),
					getResources().getString(R.string.cancel), false);
		} else if (doSubscriptionInfoEnded){
			Log.d("InformationActivity", "InformationActivity");
			nextActivity(InformationActivity.class, false);
		}
		else {
			// allDone becomes true only when no resources are needed or testResources passes; a
			// permission request or a resource sync leaves it false.
			boolean allDone = false;
			if (doResources){

				if(! Tools.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
					showRequestPermissionDialog(false);
				}else{
					allDone = testResources();
				}
			} else {
				allDone = true;
			}

			if (allDone) {
				// doesnt require anything more
				currentStep = Constants.STEP_ALL_DONE;
				Log.d("autoSynchro", "autoSynchro()");
			}
		}
		Log.d("CURRENTSTEP", String.valueOf(currentStep));
	}

	/**
	 * Built once and reused; its content and listeners are set again each time it is shown.
	 */
	public Dialog requestPermissionDialog;
	public void showRequestPermissionDialog(boolean goToSettings){
		Log.d(TAG, "showRequestPermissionDialog");
		if (requestPermissionDialog == null) {
			requestPermissionDialog = new Dialog(this, R.style.DialogFullscreen);
		}
		// The check avoids rebuilding or showing the dialog a second time while it is already on
		// screen.
		if(!requestPermissionDialog.isShowing()){
			requestPermissionDialog.setCanceledOnTouchOutside(false);
			requestPermissionDialog.setContentView(R.layout.dialog_dual_choice_layout);

			Button accept = (Button) requestPermissionDialog.findViewById(R.id.button_accept);

			Button decline = (Button) requestPermissionDialog.findViewById(R.id.button_decline);

			// Without goToSettings, accept asks for the permissions with request code 200, which
			// onRequestPermissionsResult handles. With it, the text changes and accept opens this
			// app's system settings page, because the system will no longer prompt.
			if(!goToSettings){
				Log.d(TAG, "request permission");
				final Activity activity = this;
				accept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//request permission
						ActivityCompat.requestPermissions(activity, PERMISSIONS, 200);
						requestPermissionDialog.dismiss();
					}
				});
			}else{
				Log.d(TAG, "go to settings");
				((TextView)requestPermissionDialog.findViewById(R.id.dialog_text)).setText(R.string.dialog_request_permission_message_settings);
				accept.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestPermissionDialog.dismiss();

						// open the application settings screen
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
			}

			Activity activity = this;
			// Declining only toasts and dismisses; the step stays as it was, so a later pass asks
			// again.
			decline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tools.showToast(activity, getResources().getString(R.string.results_file_no_rights));
					requestPermissionDialog.dismiss();
				}
			});
			requestPermissionDialog.show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// For code 200: a grant only sets doResources, and the resource check itself runs on a
		// later manageDialogs pass. A denial that still allows a rationale shows the request
		// again. A denial that does not, as after "don't ask again", points to settings. An empty
		// result array does nothing.
		switch (requestCode) {
			case 200:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// resume tasks needing this permission
					Log.d(TAG, "Permission granted");
					doResources = true;
				} else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
						Log.d(TAG, "Permission denied");
						showRequestPermissionDialog(false);
					} else{
						Log.d(TAG, "Permission never asked");
						showRequestPermissionDialog(true);
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("onActivityResult", "requestCode " + requestCode + " resultCode " + resultCode);
		Log.d("currentStep", currentStep + "");

		// Code 0 is the one nextActivity uses for results. The step changes only when it is
		// STEP_VERIFICATION, so results from synchronization are ignored here.
		if (requestCode == 0) {

			if (resultCode == RESULT_OK) {
				if(currentStep == Constants.STEP_VERIFICATION) {
					Log.d("current Step", "verification success");
					currentStep = Constants.STEP_VERIFICATION_SUCCESS;
				}
			} else if (resultCode == Constants.RESULT_KO) {
				if(currentStep == Constants.STEP_VERIFICATION) {
					Log.d("current Step", "verification success");
					currentStep = Constants.STEP_VERIFICATION_FAILURE;
				}
			}
		}
	}




	/**
	 * Every nextActivity overload ends here; results always use request code 0, which
	 * onActivityResult checks.
	 */
	@Override
	protected void nextActivity(Intent intent, boolean forResult) {
		if(forResult){
			startActivityForResult(intent, 0);
		}
		else {
			startActivity(intent);
		}
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void nextActivity(Class myClass, boolean forResult) {

		nextActivity(new Intent(this, myClass),forResult);
		// The fade transition is applied again after the inner call has already set it.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void nextActivity(Class myClass, boolean forResult, String extra, boolean value) {

		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		nextActivity(intent,forResult);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void nextActivity(Class myClass, boolean forResult, String extra, boolean value, String extra1, String value1) {

		Intent intent = new Intent(this, myClass);
		// Used for SynchronizationActivity with "autoLaunch" as a boolean extra and "type" as
		// "resources" or "data".
		intent.putExtra(extra, value);
		intent.putExtra(extra1, value1);
		nextActivity(intent,forResult);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public boolean isDateValid(){
    	return isDateValid(0);
    }

    /**
     * Reads "endSubscription" as a year-month-day string: characters 0 to 3 are the year, 5 to 6
     * the month and 8 to 9 the day. A shorter or non-numeric value throws. A missing value returns
     * false. The result is true only when the expiry is strictly after today, so an expiry equal
     * to today is invalid. Any non-zero grace moves today forward by 30 days, so the expiry must
     * then lie more than 30 days ahead.
     */
    public boolean isDateValid(int grace){

	    String strExpirationDate = preferences.getString("endSubscription", null);

	    Log.i(TAG, "expiration is set to :  " + strExpirationDate);

	    if (strExpirationDate != null) {

		    LocalDate currentDate = Instant.now().toDateTime().toLocalDate();

		    if(grace != 0){
		        currentDate = currentDate.plusDays(30);
            }

		    int year = Integer.valueOf(strExpirationDate.substring(0,4));
		    int month = Integer.valueOf(strExpirationDate.substring(5,7));
		    int day = Integer.valueOf(strExpirationDate.substring(8,10));
		    LocalDate currentExpirationDate = new LocalDate(year, month, day);
		    Log.i(TAG, "Actual Date : " + currentDate + "  , Expiration date : " + currentExpirationDate);
		    return currentExpirationDate.isAfter(currentDate);
	    }
	    else {
    		return false;
	    }
    }

	/**
	 * Runs ActivateSubscriptionTask and blocks on get() until the server reply arrives. A reply
	 * carrying subscriptionState updates the stored subscription dates. Whatever the reply, the
	 * method returns at that point when currentStep is STEP_QUIT_ON_SUBSCRIPTION_EXPIRED.
	 * Otherwise it goes on to show a subscribe dialog worded by mode, unless subscription mode is
	 * still within its dates.
	 */
	public void activateSubscription(){
		WelcomeActivity.ActivateSubscriptionTask activateSubscriptionTask = new WelcomeActivity.ActivateSubscriptionTask();
		String response = null;
		try {
			response = activateSubscriptionTask.execute().get();
			Log.d("activateSubscription", "response = " + response);
			try {
			    if(response != null && !response.equals("")) {
				    JSONObject responseJsonObject = new JSONObject(response);

				    String subscriptionState = responseJsonObject.optString("subscriptionState", null);

				    if (subscriptionState != null) {

					    ConnectionConstants.setSubscriptionDates(responseJsonObject, sharedPrefs);

					    if (currentStep == STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
						    return;
					    }

					    // The toast needs the server state "OK", a mode other than visit and an
					    // end date still in the future after the update.
					    if (subscriptionState.equals("OK") && !AppManager.getAppManager().getMode().equals("visit") && isDateValid()) {
						    Tools.showToast(this, getString(R.string.subscription_activated));
					    }

				    } else {
				    	if (currentStep == STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
					        return;
				        }
				    }
			    }
			    else {
					    // A null or empty reply, from a network error or exception in the task, is
					    // treated the same as a reply without subscriptionState.
					    if (currentStep == STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
						    return;
					    }
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		String mode = AppManager.getAppManager().getMode();
		AppManager.getAppManager().isSubscriptionValid();

		Resources resources = getResources();

		String positive = resources.getString(R.string.subscribe);
		String title = resources.getString(R.string.buy_application);
		String negative = getResources().getString(R.string.cancel);
		String description = null;

		// In visit mode the wording depends on whether the end date has passed; both texts insert
		// the subscription price.
		if(mode.equals("visit")) {
			// si le compte a expiré il faut racheter l'application pour la debloquer
			if (isDateValid()) {
				description = String.format(resources.getString(R.string.subscription_text_for_visit), resources.getString(R.string.subscription_price));
			}
			else{
				description = String.format(resources.getString(R.string.subscription_text_for_visit_expired), resources.getString(R.string.subscription_price));
			}
		} else if(mode.equals("subscription")) {
			// prompt the user to pay the subscription fees
			if(isDateValid()){
				// A still-valid subscription mode ends here, without any dialog.
				return;
			}

			// Includes the formatted stored end date and the price in the renewal text.
			description = String.format(resources.getString(R.string.subscription_text_for_renew), Tools.formattedAsDate(sharedPrefs.getString("endSubscription", "")), resources.getString(R.string.subscription_price));
		}

		subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(this);
		Log.d("textDialog", description + "");
		// For a mode that is neither "visit" nor "subscription", description is still null when
		// the dialog is shown.
		subscribeAndAddAccount.showDialogSubscribe(title, description, positive, negative, false);
	}

	/**
	 * Runs the activation query off the main thread; any exception is logged and turned into a
	 * null result.
	 */
	public class ActivateSubscriptionTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			try {
				Log.i("TAG", "activateSubscription()");
				String urlActivateSubscription = ConnectionConstants.urlActivateSubscription();
				Log.d("activateSubscription", urlActivateSubscription);
				String response = Http.queryServer(urlActivateSubscription);

				return response;
			} catch (Exception e) {
				Log.e("error", e.toString());
				return null;
			}
		}
	}

	@Override
	protected void insertPersonLocally(Person person, boolean idSet, boolean showCreatedToast) {
		extractor.open();
		extractor.insertPerson(person);
		extractor.close();
		if (idSet) {
			Person.currentPerson = person;
		}
	}


	@Override
	public void onBackPressed(){
		Log.d(TAG, "onBackPressed()");
		// This checks that the tutorial was started and still shows a step; sequence is set
		// whenever tutoBtnClicked is true. Once it has ended, back finishes.
		if(tutoBtnClicked && sequence.mShowcaseView != null) {
			tutoBtnClicked = false;

			// The queue is drained one item at a time before the visible step is hidden, so the
			// next start begins fresh.
			if (sequence.mShowcaseQueue != null && sequence.mShowcaseQueue.size() > 0) {
				// On supprime tous les elements de la queue sinon quand on va l'appeler la prochaine fois
				// elle va s'afficher.

				while (sequence.mShowcaseQueue.size() > 0) {
					sequence.mShowcaseQueue.remove();
				}
			}

			if (sequence.mShowcaseView != null) {
				sequence.mShowcaseView.hide();
			}
		} else {
			Log.d("onBackPressed()", "finish");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the person database and drops the reference. When the activity is leaving because
		// the subscription expired, it runs activateSubscription once more and resets the step to
		// STEP_START.
		super.onDestroy();

		if(extractor != null) {
			extractor.close();
			extractor = null;
		}

		if(currentStep == STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
			activateSubscription();
            currentStep = STEP_START;
		    Log.d("onDestroy", " after activateSubscription");
		}
	}
}
