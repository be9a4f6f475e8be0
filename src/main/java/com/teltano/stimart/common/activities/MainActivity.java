/*
 * Abstract base activity for the app's profile screens: it locks landscape, records the screen
 * size once in ScreenSize, builds the dialogs for choosing, creating and viewing a person, and
 * offers fade-animated navigation helpers. Each onResume reloads preferences and appManager, then
 * runs initializeScreen and the subclass's manageDialogs, so dialog builders that read appManager
 * run after it is set. Creation goes from buttonSaveOnClick to createProfile, then checkPerson's
 * local duplicate test, then checkAndSaveProfile, which either inserts locally or runs
 * AddPersonTask to get a server id first. Selection fills the parallel ids and pseudos arrays,
 * records a choice in indice and ends in connectToProfile, which sets Person.currentPerson. The
 * static extractor is opened and closed around each access.
 */
package com.teltano.stimart.common.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.common.models.ScreenSize;
import com.teltano.stimart.utils.StimartConnectionConstants;
import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.SpinnerAdapter;
import com.brimevel.tools.Tools;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivity extends Activity
implements AdapterView.OnItemSelectedListener 
{
	/**
	 * Request codes for storage permission requests; the two values stay distinct so a permission
	 * result can be told apart by code.
	 */
	public static final int REQUEST_PERMISSION_WRITE_EXTERNAL = 1;
	public static final int REQUEST_PERMISSION_WRITE_EXTERNAL_WRITE = 2;
	/**
	 * The permission set passed with those request codes; it holds external storage write access.
	 */
	public static final String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String TAG = "MainActivity";

	/**
	 * Static, so one extractor is shared by every subclass instance; each method here opens it,
	 * does one read or write and closes it again.
	 */
	public static Extractor extractor;
	protected AppManager appManager;

	//**************** ATTRIBUTES**************************//
	//Button
	protected Button buttonCreateOrShowProfile;
	protected Button buttonConnectionMain;

	//Dialog
	protected Dialog dialogProfileConnection;
	protected Dialog dialogCreateProfile;
	protected Dialog dialogShowProfile;
	protected Dialog dialogAboutUs;
	protected Dialog dialogSyncUpdate;
	protected Dialog dialogMenu;
	
	//Person stuff
	protected Spinner pseudoSpinner;
	protected RadioGroup pseudoRadioGroup;
	
	protected ProgressDialog pDialog;
	protected SharedPreferences preferences;
	/**
	 * Holds the most recently started server registration task; checkAndSaveProfile sets up its
	 * person and dialog before calling execute.
	 */
	protected AddPersonTask connexion;

	//Adding a person
	protected int[] ids;
	/**
	 * Filled together with ids in showDialogProfileIdentification, so pseudos[i] labels the person
	 * whose local id is ids[i].
	 */
	protected String[] pseudos;
	/**
	 * Position into ids and pseudos of the chosen profile; -1 means none is chosen, which the
	 * confirm button refuses.
	 */
	protected int indice = -1;
	ArrayAdapter<String> spinnerArrayAdapter;

	/**
	 * Passed to insertPersonLocally; when true, a newly created person becomes
	 * Person.currentPerson and showPerson runs.
	 */
	protected boolean personAlwaysIdentified;

	/**
	 * The step codes below are plain static ints, not constants; each has its own value, and they
	 * are not numbered in the order of the steps.
	 */
	public static int currentStep;
	public static int STEP_START = 0;
	public static int STEP_VERIFICATION = 1;
	public static int STEP_SYNCHRO_DATA = 2;
	public static int STEP_SUBSCRIPTION_SUCCESS = 3;
	public static int STEP_ALL_DONE = 6;
	public static int STEP_VISIT = 5;
	/**
	 * In home or visit mode, showDialogCreatePerson opens the creation form only while fewer than
	 * this many profiles exist.
	 */
	public static final int NB_MAX_PROFILE_FOR_PARTICULAR = 3;

	public static int STEP_VERIFICATION_SUCCESS = 10;
	public static int STEP_VERIFICATION_FAILURE = 11;
	public static int STEP_QUIT_ON_SUBSCRIPTION_EXPIRED = 20;
	public static int STEP_CREATE_ACCOUNT_SUCCESS = 12;
    public static int STEP_LOGIN_SUCCESS = 13;

	public static int STEP_PHOTO_TAKEN = 25;

	/**
	 * Result codes stay clear of Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static int RESULT_KO = 3;
	public static int RESULT_WARNING = 2;
	public static int RESULT_FINISH_APP = 5;

	public static int RESULT_SYNCHRO_KO = 8;
	public static int RESULT_SYNCHRO_RES = 6;
	public static int RESULT_SYNCHRO_RES_MAX_DOWNLOADS_REACHED = 7;

	/**
	 * Marker that onPostExecute compares against the serverId returned by addPerson to detect a
	 * person the server already holds.
	 */
	private static final String DUPLICATE_PERSON = "duplicatePerson";

	/**
	 * Updates the security provider through Google Play services, using the application context
	 * rather than the argument; when Play services is missing or needs repair, the exception is
	 * swallowed and the existing provider stays in use.
	 */
	public void updateSecurityCertificates(Activity context){
		try { 
			ProviderInstaller.installIfNeeded(this.getApplicationContext());
		} 
		catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) 
		{
		} // install appropriate CA cert from Google Play Services
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs before any dialog or network work so that later HTTPS calls in this activity use
		// the updated provider.
		updateSecurityCertificates(this);
		// Screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reloaded on every resume, before manageDialogs, because the dialog builders
		// (setDatePickerDialog through appManager, checkAndSaveProfile through preferences) read
		// these fields.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		this.appManager = AppManager.getAppManager(this);
		
		// Screen metrics come first so subclasses can scale views with ScreenSize inside
		// manageDialogs.
		this.initializeScreen();
		this.manageDialogs();
	}
	
	public void initializeScreen()
	{
		// ScreenSize is static, so the display is measured only once per process, while
		// screenHeight is still 0.
		if (ScreenSize.screenHeight == 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			ScreenSize.screenWidth = metrics.widthPixels;
			ScreenSize.screenHeight = metrics.heightPixels;
			// The scale factors are relative to a 1280x800 reference; for example, a 1920x1200
			// display gives 1.5 for both. The float cast avoids integer division.
			ScreenSize.screenSizeW = (float) ScreenSize.screenWidth / 1280;
			ScreenSize.screenSizeH = (float) ScreenSize.screenHeight / 800;

			float density  = getResources().getDisplayMetrics().density;
			float dpHeight = metrics.heightPixels / density;
			float dpWidth  = metrics.widthPixels / density;
			Log.i("ScreenSize", "density = " + density);
			Log.i("ScreenSize", "screen width dp =" + dpWidth);
			Log.i("ScreenSize", "screen heigth dp =" + dpHeight);
		}
		
		Log.i("ScreenSize", "screen width =" + ScreenSize.screenWidth);
		Log.i("ScreenSize", "screen heigth =" + ScreenSize.screenHeight);
	}

	/**
	 * Builds the full-screen profile chooser; it must exist before showDialogProfileIdentification
	 * runs, because that method looks up the spinner and radio group inside it.
	 */
	public void initializeDialogProfileConnection() 
	{
		Log.d(TAG, "initializeDialogIdentification()");
		dialogProfileConnection = new Dialog(this, R.style.DialogFullscreen);
		dialogProfileConnection.setContentView(R.layout.dialog_profile_connection_layout);

		Button buttonConfirm = (Button) dialogProfileConnection.findViewById(R.id.button_profile_connection);

		buttonConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// indice is reset to -1 each time the chooser opens, so confirming without a tap
				// or spinner selection shows a toast instead of indexing ids.
				if (indice == -1)
				{
					Tools.showToastLongBackgroundWhite(getApplicationContext(), getString(R.string.please_select_profile));
				}
				else
				{
					connectToProfile();
				}
			}
		});

		// CREATE PERSON BUTTON NOT ALWAYS DISPLAYED
		if (!existCreateButton) 
		{
			// The create-profile button is made visible and wired only when existCreateButton is
			// false; otherwise it keeps whatever visibility the layout gives it.
			Button buttonAddProfile = (Button) dialogProfileConnection.findViewById(R.id.button_create_profile);
			buttonAddProfile.setVisibility(View.VISIBLE);
			buttonAddProfile.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						showDialogCreatePerson();
					} 
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}

		// Cancelling with back or an outside touch dismisses the dialog without changing indice or
		// the current person.
		dialogProfileConnection.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialogProfileConnection.dismiss();
			}
		});
	}
	
	/**
	 * Read only while the chooser is being built, so it must be set before
	 * initializeDialogProfileConnection runs.
	 */
	protected boolean existCreateButton;
	
	/**
	 * Precondition: indice is a valid position in ids; the confirm button checks for -1 before
	 * calling this.
	 */
	public void connectToProfile()
	{
		extractor.open();
		// Loads the full record by local id, so showPerson sees the stored data rather than the
		// pseudonym shown in the list.
		Person.currentPerson = extractor.getResidentWithId(ids[indice]);
		Log.d(TAG, "Person id : " + Person.currentPerson.getId());
		Log.d(TAG, "Person server id : " + Person.currentPerson.getServerId());
		extractor.close();
		dialogProfileConnection.dismiss();
		this.showPerson();
	}

	//---------------- CREATE PERSON -------------------//
	EditText firstname;
	EditText name;
	EditText birthdate;
	RadioGroup radioGroup;

	/**
	 * Builds the creation form and its date picker; setDatePickerDialog needs appManager, so this
	 * may only run after onResume has set it.
	 */
	public void initializeDialogCreateProfile() 
	{
		Log.d(TAG, "initializeDialogCreateProfile()");
		dialogCreateProfile = new Dialog(this, R.style.DialogFullscreen);
		// Outside touches do not dismiss the form, so text being typed is not lost by a stray tap.
		dialogCreateProfile.setCanceledOnTouchOutside(false);
		dialogCreateProfile.setContentView(R.layout.dialog_create_profile_layout);

		firstname = (EditText) dialogCreateProfile.findViewById(R.id.firstname);
		name = (EditText) dialogCreateProfile.findViewById(R.id.name);

		// Birthdate
		birthdate = (EditText) dialogCreateProfile.findViewById(R.id.picker_birthdate);
		// With no input type the soft keyboard does not open, so a birthdate can only come from
		// the picker or be cleared by the reset button.
		birthdate.setInputType(InputType.TYPE_NULL);
		setDatePickerDialog(birthdate);

		// Birthdate
		birthdate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				fromDatePickerDialog.show();
			}
		});

		//SEX
		radioGroup = (RadioGroup) dialogCreateProfile.findViewById(R.id.radiogroup);

		Button buttonResetBirthDate = (Button) dialogCreateProfile.findViewById(R.id.button_reset_birthdate);
		buttonResetBirthDate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Clearing the text is what makes createProfile store no birthdate; the picker
				// keeps its last date.
				if (!birthdate.getText().toString().isEmpty()) {
					birthdate.setText("");
				}
			}
		});
		
		// CANCEL BUTTON
		Button buttonExit = (Button) dialogCreateProfile.findViewById(R.id.button_cancel);
		buttonExit.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialogCreateProfile.dismiss();
			}
		});

		// VALIDATION BUTTON
		Button buttonValidate = (Button) dialogCreateProfile.findViewById(R.id.button_confirm);
		buttonValidate.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Validation and the save path are in buttonSaveOnClick so subclasses can override
				// them.
				buttonSaveOnClick(v);
			}
		});
	}

	// Save Person
	protected void buttonSaveOnClick(View view) 
	{
		// sex is assigned only after both names pass, so it stays null whenever any check fails,
		// and the reset at the end depends on that.
		String fname, lastname, sex = null;
		fname = firstname.getText().toString().trim();
		lastname = name.getText().toString().trim();

		if (lastname.equals("")) 
		{
			Tools.showToastBackgroundWhite(getApplicationContext(), getString(R.string.erreurnom));
		}
		else
		{
			if (fname.equals("")) 
			{
				Tools.showToastBackgroundWhite(getApplicationContext(), getString(R.string.erreurprenom));
			}
			else
			{
				// A checked button other than male or female, or none at all, leaves sex null and
				// shows the sex error toast.
				if (radioGroup.getCheckedRadioButtonId() == R.id.male) 
				{
					sex = Person.sexm;
				}
				else if (radioGroup.getCheckedRadioButtonId() == R.id.female) 
				{
					sex = Person.sexf;
				}

				if (sex != null) 
				{
					createProfile(fname,lastname,sex);
				}
				else
				{
					Tools.showToastBackgroundWhite(getApplicationContext(), getString(R.string.erreursexe));
				}
			}
		}
	
		// The form is cleared once it passed its checks; a failed check keeps what was entered.
		if (sex != null)
		{
			firstname.setText("");
			name.setText("");
			birthdate.setText("");
			radioGroup.clearCheck();
		}
	}

	/**
	 * Builds the Person from the form and sends it on to checkAndSaveProfile only when checkPerson
	 * finds no local person with the same name and first name.
	 */
	protected void createProfile(String fname, String lastname, String sex) 
	{
		int day  = -1;
		int month= -1;
		int year = -1;

		if (fromDatePickerDialog != null)
		{
			// The birthdate is read from the picker's own state; the text field tells whether one
			// was chosen (the picker starts at the median birth year on January 1).
			day  = fromDatePickerDialog.getDatePicker().getDayOfMonth();
			month= fromDatePickerDialog.getDatePicker().getMonth();
			year = fromDatePickerDialog.getDatePicker().getYear();
		}
		Calendar toDate = Calendar.getInstance();
		// DatePicker months are zero-based like Calendar's; for example, 14 March 1985 arrives as
		// (1985, 2, 14). The time of day stays at the current time because the calendar came from
		// getInstance.
		toDate.set(year, month, day);
		// An empty birthdate field (never set, or emptied by its reset button) stores none.
		Date birthdate = this.birthdate.getText().toString().isEmpty() ? null : toDate.getTime();
		Person person = new Person(fname, lastname, birthdate, sex);

		String msg = checkPerson(person);
		// checkPerson returns a localized string, so success is detected by comparing it with the
		// same R.string.ok text.
		if (msg.equals(getString(R.string.ok))) 
		{
			// CHECK IF THE SERVER CONTAIN THE PERSON
			checkAndSaveProfile(person);
		}
		else
		{
			// On a duplicate, a progress dialog left from an earlier creation is dismissed and the
			// toast tells why nothing was created.
			if (pDialog != null)
			{
				pDialog.dismiss();
			}
			Tools.showToastBackgroundWhite(getApplicationContext(), msg);
		}
	}

	/**
	 * Picks the server path only when online, with a stored user id and outside restricted
	 * freemium mode; in every other case the person is saved locally without a server id.
	 */
	protected void checkAndSaveProfile(Person person) 
	{
		// Check if you are connected to the Internet and if you have an account
		int userId = -1;

		try {
			// If the stored account JSON cannot be parsed, userId stays -1 and the person is
			// treated as having no account.
			userId = Account.getUserIdFromSP(preferences);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		// We verify that we are online, that the user has an account 
		// and that the app is not RestrictedFreemium
		if ( !Http.isOnline(getApplicationContext()) || (userId == -1 || appManager.isRestrictedFreemium() ) ) 
		{
			// Offline or account not register or Restricted_Freemium
			Log.i(TAG, "Pas internet ou pas compte");
			// The form closes before insertion so that the showPerson hook, if it runs, draws over
			// the screen below rather than the form.
			dialogCreateProfile.dismiss();
			insertPersonLocally(person, personAlwaysIdentified, true);
			if (dialogProfileConnection != null && dialogProfileConnection.isShowing())
			{
				dialogProfileConnection.dismiss();
			}
		}
		else
		{
			Log.i(TAG, "Internet et compte");
			// We have Internet and an account, the server synchronizes a priori
			connexion = new AddPersonTask(getApplicationContext());
			connexion.setPersonToAdd(person);
			connexion.setDialog(dialogCreateProfile);
			// Returns at once; the form stays open behind the progress dialog until onPostExecute
			// dismisses it.
			connexion.execute();
		}
	}

	//--------------------SHOW PROFILE------------------//
	public void initializeDialogShowProfile() 
	{
		Log.d(TAG, "initializeDialogShowProfile()");
		dialogShowProfile = new Dialog(this, R.style.DialogFullscreen);
		dialogShowProfile.setCanceledOnTouchOutside(false);

		dialogShowProfile.setContentView(R.layout.dialog_view_profile_layout);

		Button buttonConfirm = (Button) dialogShowProfile.findViewById(R.id.button_confirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				dialogShowProfile.dismiss();
			}
		});
	}
	
	/**
	 * Builds two file paths under the external storage root, one from the app package path and one
	 * in Download, and deletes each file only if it exists.
	 */
	public void deleteAPK()
	{
		String path = "/data/data/" + appManager.getPackageName();
		Log.d(TAG, "deleteAPK()");
		File apkInAppFolder = new File(Environment.getExternalStorageDirectory(), path + "Stimart.apk");
		File apkInDownloads = new File(Environment.getExternalStorageDirectory(), "/Download/" + "Stimart.apk");

		if (apkInAppFolder.exists())
		{
			apkInAppFolder.delete();
			Log.i(TAG, "APK1 file deleted!");
		}
		if (apkInDownloads.exists())
		{
			apkInDownloads.delete();
			Log.i(TAG, "APK2 file deleted!");
		}
	}

	/**
	 * The view that opened the chooser; it is reset to null on each opening and stays null when no
	 * profile exists.
	 */
	protected View originView;
	
	/**
	 * Reloads the profile list every time, so profiles created since the last opening appear. With
	 * no profile it opens the creation form instead of the chooser.
	 */
	public void showDialogProfileIdentification(View view)
	{
		Log.i(TAG, "showDialogProfileIdentification()");

		// Clearing the choice first means a selection from an earlier opening cannot be confirmed
		// against a newly loaded list.
		originView = null;
		indice = -1;
		extractor.open();
		ids = extractor.getIds();
		pseudos = extractor.getPseudos();
		extractor.close();

		Log.i(TAG, "pseudoLength = " + pseudos.length);

		// Creating the form lazily here covers a subclass whose manageDialogs did not build it.
		if (pseudos.length == 0)
		{
			//NO PROFILE
			Log.d(TAG, "No profile registered");

			Tools.showToastBackgroundWhite(getApplicationContext(), getString(R.string.pasdeprofil));
			if (dialogCreateProfile == null)
			{
				initializeDialogCreateProfile();
			}
			dialogCreateProfile.show();
		}
		else
		{
			Log.d(TAG, "set origin view for future redirection to " + view);
			originView = view;
			
			// Up to three profiles, three included, are shown as radio buttons; four or more use
			// the spinner. The radio group is emptied first, so buttons from an earlier opening
			// are not duplicated.
			if (pseudos.length <= 3) 
			{
				//DISPLAY RADIO BUTTONS
				Log.d(TAG, "Less than 3 profiles registered");

				pseudoSpinner = (Spinner) dialogProfileConnection.findViewById(R.id.pseudospinner);
				pseudoSpinner.setVisibility(View.GONE);
				pseudoRadioGroup = (RadioGroup) dialogProfileConnection.findViewById(R.id.pseudo_radiogroup);
				pseudoRadioGroup.setVisibility(View.VISIBLE);
				pseudoRadioGroup.removeAllViews();

				int j = 0;
				for (String pseudo: pseudos) 
				{
					RadioButton rb = new RadioButton(this);
					rb.setText(pseudo);
					// The size is in raw pixels, so the text is not scaled by screen density.
					rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35);
					rb.setPadding(0, 0, 0, 20);

					// Each listener captures its own copy of the loop position, so a tap sets
					// indice to that pseudonym's index in pseudos and ids.
					final int index = j;
					rb.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View view)
						{
							indice = index;
						}
					});
					pseudoRadioGroup.addView(rb);
					j++;
				}
			}
			else 
			{
				//DISPLAY SPINNER
				Log.d(TAG, "More than 3 profiles registered");

				pseudoSpinner = (Spinner) dialogProfileConnection.findViewById(R.id.pseudospinner);
				pseudoSpinner.setVisibility(View.VISIBLE);
				pseudoRadioGroup = (RadioGroup) dialogProfileConnection.findViewById(R.id.pseudo_radiogroup);
				pseudoRadioGroup.setVisibility(View.GONE);

				pseudoSpinner = (Spinner) dialogProfileConnection.findViewById(R.id.pseudospinner);
				// A fresh adapter is bound on each opening, and onItemSelected maps the chosen
				// position into indice.
				spinnerArrayAdapter = new SpinnerAdapter(this, R.layout.profile_connection_spinner_item, pseudos, pseudoSpinner);
				pseudoSpinner.setAdapter(spinnerArrayAdapter);
				pseudoSpinner.setOnItemSelectedListener(this);
			}
			dialogProfileConnection.show();
		}
	}

	/**
	 * Registers the person on the server and returns the serverId field of the JSON reply. It does
	 * network I/O, so it is called from doInBackground, never on the UI thread.
	 */
	public String addPerson(Person person) 
	{
		Log.d(TAG, "addPerson()");
		String serverId = null;
		String result;

		try 
		{
			String path = StimartConnectionConstants.urlAddPerson(person, false);
			Log.d("path addPerson", path);
			// Any failure here, whether building the URL, the request or parsing the reply, lands
			// in the outer catch and leaves serverId null.
			result = Http.queryServer(path);

			JSONObject json = new JSONObject(result);

			try
			{
				Log.i(TAG, "JSONObject addPerson : " + json);
				// A reply without a serverId key also yields null, which onPostExecute handles
				// like having no connection.
				serverId = json.getString("serverId");
			}
			catch (JSONException e)
			{
				serverId = null;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return serverId;
	}
	
	//************* INFORMATION ****************// 
	public abstract void initializeDialogInformation(); 

	// Hook to display the current person
	public void showPerson() {};

	/**
	 * Fills the view dialog from Person.currentPerson, so dialogShowProfile must be built and a
	 * current person set before this is called.
	 */
	protected void showPersonInPersonForm()
	{
		((TextView) dialogShowProfile.findViewById(R.id.firstname)).setText(Person.currentPerson.getFirstName());
		((TextView) dialogShowProfile.findViewById(R.id.name)).setText(Person.currentPerson.getName());

		TextView sex = (TextView) dialogShowProfile.findViewById(R.id.sex);
		sex.setText(Person.currentPerson.getSexString(this));

		TextView birthday = (TextView) dialogShowProfile.findViewById(R.id.birthday);
		birthday.setText(Person.currentPerson.getBirthdateStr());

		ImageView photo = (ImageView) dialogShowProfile.findViewById(R.id.profil_image);
		// When the person is neither male nor female, the image view keeps whatever image it
		// already shows.
		if(Person.currentPerson.isMale()) {
			photo.setImageResource(R.drawable.icon_man);
		} else if (Person.currentPerson.isFemale()) {
			photo.setImageResource(R.drawable.icon_woman);
		}
		dialogShowProfile.show();
	}


	/**
	 * Inner (non-static) task, so its callbacks reach the activity's dialogs and fields;
	 * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
	 * thread.
	 */
	public class AddPersonTask extends AsyncTask<Void, Void, String>
	{
		private final static String TAG = "AddPersonTask";
		Person personToAdd;
		Context context;
		Dialog dialog;

		public AddPersonTask(Context context)
		{
			this.context = context;
		}

		public void setPersonToAdd(Person person)
		{
			this.personToAdd = person;
		}

		public void setDialog(Dialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onPreExecute() 
		{
			Log.d(TAG, "onPreExecute()");
			// Enlarges the whole progress message to twice the default text size.
			SpannableString spannableString = new SpannableString(getResources().getString(R.string.creating));
			spannableString.setSpan(new RelativeSizeSpan(2), 0, spannableString.length(), 0);

			pDialog = new ProgressDialog(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT);
			pDialog.setMessage(spannableString);
			// Not cancelable, so the user cannot leave while the request runs; every branch of
			// onPostExecute dismisses it.
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(false);
			pDialog.show();
		}

		@Override
		public void onProgressUpdate(Void... values) 
		{
		} 

		@Override
		protected String doInBackground(Void... params) 
		{
			Log.d(TAG, "doInBackground()");

			// null here means the request failed or the reply had no serverId.
			String result = addPerson(personToAdd);
			if (result != null)
			{
				Log.i("result = ", result);
			}
			else
			{
				// Si internet tombe après la validation, c'est le fallback.
				Log.i(TAG, "NO INTERNET");
			}
			return result;
		}

		@Override
		public void onPostExecute(String result)
		{
			Log.d(TAG, "onPostExecute()");
			// Three outcomes: the duplicate marker (nothing is stored), a server id (stored with
			// the person), or null (stored locally without a server id).
			if (result != null) 
			{
				// This check comes before the id branch; otherwise the marker would be saved as
				// the person's server id.
				if (result.equals(DUPLICATE_PERSON))
				{
					pDialog.dismiss();
					dialogCreateProfile.dismiss();
					Tools.showToastBackgroundWhite(context,context.getString(R.string.duplicatePerson));
				}
				else
				{
					pDialog.dismiss();
					// The server id is set before insertion so that the local row carries it.
					personToAdd.setServerId(result);
					insertPersonLocally(personToAdd, personAlwaysIdentified, true);
					
					if (dialogProfileConnection != null && dialogProfileConnection.isShowing()) 
					{
						dialogProfileConnection.dismiss();
					}
					if (dialog != null)
					{
						dialog.dismiss();
					}
				}
			}
			else
			{
				Log.i(TAG, "ALWAYS NO INTERNET");

				// Fallback when the server gave no id: the person is still created locally so the
				// entry is not lost.
				insertPersonLocally(personToAdd, personAlwaysIdentified, true);
				pDialog.dismiss();
				if (dialogCreateProfile != null) 
				{
					dialogCreateProfile.dismiss();
				}
			}
		}
	}

	/**
	 * Every caller in this class passes personAlwaysIdentified and true, so the created toast
	 * always shows on these paths.
	 */
	protected void insertPersonLocally(Person person, boolean alwaysIdentification, boolean showCreatedToast)
	{
		extractor.open();
		// The new local id is the highest stored id plus one, as insertPerson stores it. For
		// example, with ids 0, 1 and 3 stored, the new person gets id 4.
		person.setId(extractor.getResidentNumber());
		extractor.insertPerson(person);
		extractor.close();
		if (showCreatedToast)
		{
			Tools.showToastBackgroundWhite(getApplicationContext(), getString(R.string.profilcree));
		}
		// showPerson is the subclass hook, so the new person is displayed at once when automatic
		// identification is on.
		if (alwaysIdentification)
		{
			Person.currentPerson = person;
			showPerson();
		}
	}

	/**
	 * Only name and first name are compared; birthdate and sex are ignored, so two people with the
	 * same names count as duplicates.
	 */
	public String checkPerson(Person p) 
	{
		Log.d(TAG, "checkPerson()");
		// With no extractor, nothing can be checked, so the person is reported as a duplicate and
		// creation stops.
		if (extractor != null) 
		{
			extractor.open();
			Person person = extractor.getResidentWithNameFirstname(p.getName(), p.getFirstName());
			extractor.close();
			if (person == null) 
			{
				return getString(R.string.ok);
			}
		}
		return getString(R.string.duplicatePerson);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
	{
		// Only the profile spinner updates indice; other adapter views that share this listener
		// are ignored.
		if (parent ==  pseudoSpinner) 
		{
			indice = position;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) 
	{
	}

	/**
	 * Called on every onResume after preferences and appManager are set; subclasses build their
	 * dialogs here.
	 */
	public abstract void manageDialogs();

	//------------------------------//
	private SimpleDateFormat dateFormatter;
	/**
	 * Built by setDatePickerDialog; createProfile reads the chosen day, month and year back from
	 * its picker.
	 */
	private DatePickerDialog fromDatePickerDialog;

	public static void hideSoftKeyboard(Activity activity) 
	{
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// getCurrentFocus() returns null when no view has focus: then no field holds the keyboard.
		if (activity.getCurrentFocus() != null)
		{
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Walks the view tree recursively, so call it on the root layout once to cover every
	 * descendant.
	 */
	public void setupUI(View view) 
	{
		Log.d(TAG, "setupUI()");
		//Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) 
		{
			view.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					hideSoftKeyboard(MainActivity.this);
					// Returning false leaves the touch unconsumed, so buttons and other views
					// still get their normal clicks.
					return false;
				}
			});
		}
		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
			{
				setupUI(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Home and visit modes limit the number of profiles; for example, with two created the form
	 * opens, with three a toast refuses. Other account types have no limit.
	 */
	public void showDialogCreatePerson() throws JSONException 
	{
		Log.d(TAG, "accountType : " + preferences.getString("type", null));

		// preferences must already be loaded, which onResume ensures.
		if (appManager.isHome( preferences) || appManager.isVisit())
		{
			if (getNbCreatedProfile() < NB_MAX_PROFILE_FOR_PARTICULAR) 
			{
				if (dialogCreateProfile == null) 
				{
					initializeDialogCreateProfile();
				}
				dialogCreateProfile.show();
			} 
			else 
			{
				Tools.showToastBackgroundWhite(this, getString(R.string.max_profile_created));
			}
		} 
		else
		{
			if (dialogCreateProfile == null) 
			{
				initializeDialogCreateProfile();
			}
			dialogCreateProfile.show();
		}
	}

	/**
	 * The -1 start value is always overwritten by the extractor's count before it is returned.
	 */
	protected int getNbCreatedProfile()
	{
		int nbProfile = -1;

		extractor.open();
		nbProfile = extractor.getNumberProfileCreated();
		extractor.close();
		Log.d(TAG, "nb profile : " + nbProfile);
		return nbProfile;
	}

	/**
	 * The date format is read from appManager once, when the picker is built, not each time a date
	 * is chosen.
	 */
	private void setDatePickerDialog(EditText dateField) 
	{
		dateFormatter = new SimpleDateFormat(appManager.getDateFormat());

		//Setting up of the calendar
		Calendar newCalendar = Calendar.getInstance();

		fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
			{
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				// Only the text field is written here; the chosen date itself stays in the
				// picker's state.
				dateField.setText(dateFormatter.format(newDate.getTime()));
			}
		}, 
		      // Setting up of the default date
		      getResources().getInteger(R.integer.median_birth_year), 0, 1);	
		// Shows only the spinner columns, with no calendar grid beside them.
		fromDatePickerDialog.getDatePicker().setCalendarViewShown(false);
	}


	/**
	 * Clears the identified person and lets the subclass refresh its display through showPerson.
	 */
	public void clearPerson() 
	{
		Person.currentPerson = null;
		showPerson();
	}


	/**
	 * Every other overload ends here, so all screen changes use the fade transition; results come
	 * back with request code 0.
	 */
	protected void nextActivity(Intent intent, boolean resultExpected) 
	{
		if (resultExpected)
		{
			startActivityForResult(intent, 0);
		}
		else
		{
			startActivity(intent);
		}
		// Must follow startActivity so the transition applies to this change.
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void nextActivity(Class myClass, boolean resultExpected)
	{
		// The wrapper overloads repeat the transition call after the base method has already
		// applied the same animations.
		nextActivity(new Intent(this, myClass), resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void nextActivity(Class myClass, boolean resultExpected, String extra, boolean value)
	{
		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		nextActivity(intent, resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	public void nextActivity(Class myClass, boolean resultExpected, String extra, String value)
	{
		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		nextActivity(intent, resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void nextActivity(Class myClass, boolean resultExpected,
		String extra, boolean value, String extra1, String value1) 
	{
		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		// The second extra is optional: it is added only when both its key and its value are
		// non-null.
		if(extra1 != null && value1 != null){
			intent.putExtra(extra1, value1);
		}
		nextActivity(intent, resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void nextActivity(Class myClass, boolean resultExpected,
	String extra, boolean value, String extra1, int value1, String extra2, String value2)
	{
		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		// Unlike the string extras, the int extra is always added, even with a null key.
		intent.putExtra(extra1, value1);
		if (extra2 != null && value2 != null){
			intent.putExtra(extra2, value2);
		}
		nextActivity(intent, resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	protected void nextActivity(Class myClass, boolean resultExpected,
	String extra, String value, String extra1, String value1) 
	{
		Intent intent = new Intent(this, myClass);
		intent.putExtra(extra, value);
		if (extra1 != null && value1 != null){
			intent.putExtra(extra1, value1);
		}
		nextActivity(intent, resultExpected);
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Deletion matches on first name and last name.
	 */
	public void deleteGuestPersonAndResults (String firstname, String lastname){
		extractor.open();
		extractor.deleteGuestPerson(firstname,lastname);
		extractor.close();
	}
}
