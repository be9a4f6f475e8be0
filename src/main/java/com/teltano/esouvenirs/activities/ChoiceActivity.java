/*
 * Acts as the home menu after login: it greets Person.currentPerson and opens decade, theme, taste
 * or frieze browsing only when the subscription check made at creation passed, and otherwise shows
 * the subscribe dialog. The personal-data, parameters and sync/update dialogs are built on first
 * use and then reused. The session history is a chain of dialogs (dates, then sessions of one day,
 * then the sheets of one session), and each step finds its key by splitting the text of the row
 * that was clicked. Static fields (typeSession, friseChoice, tasteChoice, context, extractor) are
 * set here before other activities start. Every database query is wrapped in its own
 * extractor.open()/close() pair.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Session;
import com.teltano.esouvenirs.model.SessionSheet;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;
import com.teltano.esouvenirs.utils.DialogManager;
import com.teltano.stimart.common.activities.UpdateAppActivity;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.SubscribeAndAddAccount;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChoiceActivity extends Activity
{

	private static String TAG = "ChoiceActivity";
	/**
	 * Reset to null in onCreate and set to a readable label just before a sheet-browsing activity
	 * starts; DecadeActivity also writes it.
	 */
	public static String typeSession;
	private Button decade_btn;
	private Button theme_btn;
	private Button taste_btn;
	private Button frieze_btn;
	private Button personal_data_btn;
	private Button cancel_btn;
	/**
	 * Holds the application context rather than the activity, so this static field does not keep a
	 * finished activity alive.
	 */
	static Context context;
	/**
	 * Shared static DAO, recreated on each onCreate; callers must open it before a query and close
	 * it after.
	 */
	static ExtractorEsouvenirs extractor;
	private MaterialShowcaseSequence sequence;
	/**
	 * These dialogs are created lazily on first click and reused afterwards.
	 */
	Dialog dialogPersonalData;
	Dialog dialogParameters;
	DialogManager currentDialog;
	private Button update_btn;
	SharedPreferences sharedPrefs;
	RadioGroup paramRadioGroup;
	/**
	 * Set to true just before SheetActivity is started for the frieze or taste paths; nothing in
	 * this class sets them back.
	 */
	public static Boolean friseChoice;
	public static Boolean tasteChoice;

	private Button add_sheet_btn;
	private Button tuto_btn;
	/**
	 * Set when the tutorial is started and cleared by the first back press; onBackPressed reads
	 * sequence only while this is true, and sequence stays null until the tutorial has run.
	 */
	boolean tutoBtnClicked = false;
	Dialog dialogSyncUpdate;
	Dialog dialogShowSessions;
	Dialog dialogShowDate;
	Dialog dialogShowDetalisSession;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_choice);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Clears any label left from an earlier choice, because the field is static and outlives
		// this instance.
		typeSession= null;
		context = getApplicationContext();
		extractor = new ExtractorEsouvenirs(context);

		// Read once and captured by the click lambdas, so a subscription that changes while this
		// screen is open has no effect until the activity is created again.
		final boolean canAccessProduct = AppManager.getAppManager().isSubscriptionValid();
		TextView user = (TextView) findViewById(R.id.user);
		// Requires Person.currentPerson to be set; disconnection() sets it to null and then
		// finishes this activity.
		user.setText(getString(R.string.hello) + ' ' + Person.currentPerson.getFirstName() + " " + Person.currentPerson.getName() + " !");

		/* boutons */
		// décennies
		decade_btn = (Button) findViewById(R.id.decade_btn);
		decade_btn.setOnClickListener(v -> {
			if (canAccessProduct) {
				Intent intent= new Intent(ChoiceActivity.this, DecadeActivity.class);
				startActivity(intent);
				// Finishing removes this menu from the back stack, so the target activity has to
				// start it again to come back.
				finish();
			} else {
				showBuyApp();
			}
		});

		// thèmes
		theme_btn = (Button) findViewById(R.id.theme_btn);
		theme_btn.setOnClickListener(v -> {
			if (canAccessProduct) {
				Intent intent= new Intent(ChoiceActivity.this, ThemeActivity.class);
				startActivity(intent);
				finish();
			} else {
				showBuyApp();
			}
		});

		// donnée personnelles
		personal_data_btn = (Button) findViewById(R.id.dp_btn);
		personal_data_btn.setOnClickListener(v -> {
			// Builds the dialog only on the first click; later clicks show the same instance.
			if (dialogPersonalData == null)
				initializeDialogPersonalData();
			dialogPersonalData.show();
		});

		// update
		update_btn = (Button) findViewById(R.id.sync_btn);
		update_btn.setOnClickListener(v -> {
			Log.d(TAG, "1");
			if (dialogSyncUpdate == null) {
				Log.d(TAG, "2");

				initializeDialogSyncUpdate();
			}
			Log.d(TAG, "3");

			dialogSyncUpdate.show();
			Log.d(TAG, "4");

		});

		// déconnexion
		cancel_btn = (Button) findViewById(R.id.dcx_btn);
		cancel_btn.setOnClickListener(v -> disconnection());

		// goûts
		taste_btn = (Button) findViewById(R.id.taste_btn);
		taste_btn.setOnClickListener(v -> {
			if (canAccessProduct) {
				typeSession = getString(R.string.byTaste);
				extractor.open();
				// The flag is passed as the string "true". A null result means there are no liked
				// sheets and only a toast appears; an empty list still opens SheetActivity.
				ArrayList<Sheet> sheets = extractor.getSheetsByTaste("true");
				extractor.close();
				Log.d("sheets.size() ",  "sheets.size() " + (sheets == null ? 0 : sheets.size()));
				if (sheets == null) {
					Tools.showToast(getApplicationContext(), getString(R.string.any_sheet));
				} else {
					Intent intent= new Intent(ChoiceActivity.this, SheetActivity.class);
					intent.putParcelableArrayListExtra("sheets", sheets); // On transmet toutes les fiches récupérées
					tasteChoice= true;
					startActivity(intent);
					finish();
				}
			} else {
				showBuyApp();
			}
		});

		// frieze
		frieze_btn = (Button) findViewById(R.id.frieze_of_life_btn);
		// An anonymous class is used instead of a lambda so that it can hold the generateSession
		// helper.
		frieze_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (canAccessProduct) {
					typeSession = getString(R.string.byFrieze);
					List<Sheet> session = generateSession();
					Intent intent= new Intent(ChoiceActivity.this, SheetActivity.class);
					// The cast needs getSheetsByFrize to return an ArrayList at runtime, or it
					// throws ClassCastException; a null result is passed on as is.
					intent.putParcelableArrayListExtra("sheets", (ArrayList<Sheet>) session);
					friseChoice= true;
					startActivity(intent);
					finish();
				} else {
					showBuyApp();
				}
			}

			List<Sheet> generateSession()
			{
				extractor.open();
				List<Sheet> session = extractor.getSheetsByFrize();
				extractor.close();

				return session;
			}
		});

		/* add Sheet */
		add_sheet_btn = (Button) findViewById(R.id.add_sheet_btn);
		add_sheet_btn.setVisibility(View.GONE);

		/* Tutoriel */
		tuto_btn = (Button) findViewById(R.id.tuto_btn);
		tuto_btn.setOnClickListener(v -> {
			 // The flag is set before the sequence is built so that onBackPressed can stop the
			 // tutorial.
			 tutoBtnClicked= true;
			presentChoiceShowcaseSequence();
		});
	}

	/**
	 * Builds the sync/update dialog once. The resources and data actions both need a network
	 * connection, a valid subscription and a mode other than "visit", and otherwise only show a
	 * toast. They open SynchronizationActivity with autoLaunch=false and type "resources" or
	 * "data".
	 */
	public void initializeDialogSyncUpdate()
	{
		dialogSyncUpdate = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogSyncUpdate);
		dialogSyncUpdate.setContentView(R.layout.dialog_synchro_update_layout);

		Button updateApplication = (Button) dialogSyncUpdate.findViewById(R.id.updateApp);
		Button updateResources = (Button) dialogSyncUpdate.findViewById(R.id.updateRes);
		Button updateDatas = (Button) dialogSyncUpdate.findViewById(R.id.syncroProfils);
		Button prev_btn = (Button) dialogSyncUpdate.findViewById(R.id.back_btn);
		Button tuto_btn = (Button) dialogSyncUpdate.findViewById(R.id.tuto_btn);

		updateResources.setOnClickListener(v -> {

			if (Http.isOnline(getApplicationContext()))
			{
				final boolean isSubscriptionValid = AppManager.getAppManager().isSubscriptionValid();
				// getMode() must not return null here, because equals is called on its result.
				if (isSubscriptionValid && !AppManager.getAppManager().getMode().equals("visit"))
				{
					dialogSyncUpdate.dismiss();
					nextActivity(SynchronizationActivity.class, false, "autoLaunch", false, "type", "resources");
				}
				else
				{
					Tools.showToast(context, getString(R.string.no_synchro_in_visit_mode));
				}
			}
			else
			{
				// pas de connexion !
				Tools.showToast(context, getString(R.string.pbconnection));
			}

		});

		// update datas
		updateDatas.setOnClickListener(v -> {

			if (Http.isOnline(getApplicationContext()))
			{
				final boolean isSubscriptionValid = AppManager.getAppManager().isSubscriptionValid();
				if (isSubscriptionValid && !AppManager.getAppManager().getMode().equals("visit"))
				{
					dialogSyncUpdate.dismiss();
					Log.e("SynchroActivity", "SynchroActivity launched");
					nextActivity(SynchronizationActivity.class, false, "autoLaunch", false, "type", "data");
				}
				else
				{
					Tools.showToast(context, getString(R.string.no_synchro_in_visit_mode));
				}
			}
			else
			{
				// pas de connexion !
				Tools.showToast(context, getString(R.string.pbconnection));
			}
		});

		updateApplication.setOnClickListener(v -> {
			dialogSyncUpdate.dismiss();

			// This activity is not finished here, so leaving the update screen comes back to this
			// menu.
			Intent intent = new Intent(this, UpdateAppActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		});

		prev_btn.setOnClickListener(v -> dialogSyncUpdate.dismiss());

		tuto_btn.setOnClickListener(v -> {
			Intent intent = new Intent(this, TutoSynchroActivity.class);
			startActivity(intent);
			// Unlike the update path, the synchronization tutorial finishes this activity.
			finish();
		});
	}

	protected void nextActivity(Intent intent, boolean forResult)
	{
		if (forResult)
			startActivityForResult(intent, 0);
		else
			startActivity(intent);

		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * @param classe      La classe de l'activité à ouvrir
	 * @param forResult   Si on utilise onActivityResult ou non
	 * @param bool_name   Le nom du booleen lié au Intent
	 * @param bool_value  La valeur du booleen transmise.
	 * @param paramName   Le nom du paramètre lié au Intent
	 * @param paramValue  La valeur du paramètre transmise.
	 */
	protected void nextActivity(Class classe, boolean forResult, String bool_name, boolean bool_value, String paramName, String paramValue)
	{
		// Both extras are always added, so the target gets one boolean and one string extra even
		// when the caller does not need them.
		Intent intent = new Intent(this, classe);
		intent.putExtra(bool_name, bool_value);
		intent.putExtra(paramName, paramValue);

		nextActivity(intent, forResult);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void presentChoiceShowcaseSequence()
	{
		// Each call builds a new sequence and replaces the previous one; the eight steps follow
		// the order of the addSequenceItem calls, and only the last one uses the closing button
		// label.
		ShowcaseConfig config = new ShowcaseConfig();
		config.setDelay(10);
		sequence = new MaterialShowcaseSequence(this, "");
		sequence.setConfig(config);
		sequence.addSequenceItem(decade_btn, getString(R.string.tutorial_decade), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(frieze_btn, getString(R.string.tutorial_frieze), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(theme_btn, getString(R.string.tutorial_theme), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(taste_btn, getString(R.string.tutorial_taste), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(personal_data_btn, getString(R.string.tutorial_personal_data), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(update_btn, getString(R.string.tutorial_synchro), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(cancel_btn, getString(R.string.tutorial_cancel), getString(R.string.tutorial_ok));
		sequence.addSequenceItem(tuto_btn, getString(R.string.tutorial_tuto), getString(R.string.tutorial_ok_end));

		sequence.start();
	}

	/**
	 * Builds the personal-data dialog once. "Consult sessions" finishes this activity and opens
	 * DataActivity. "Settings" closes this dialog and shows the parameters dialog, which is also
	 * built on first use.
	 */
	public void initializeDialogPersonalData()
	{
		Log.d(TAG, "initializeDialogPersonalData()");

		dialogPersonalData = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogPersonalData);
		dialogPersonalData.setContentView(R.layout.dialog_personal_data);

		Button parameter = (Button) dialogPersonalData.findViewById(R.id.settings);
		Button session = (Button) dialogPersonalData.findViewById(R.id.consultSession);
		Button prev_btn = (Button) dialogPersonalData.findViewById(R.id.back_btn);

		prev_btn.setOnClickListener(v -> dialogPersonalData.dismiss());

		session.setOnClickListener(v -> {
			dialogPersonalData.dismiss();
			Intent intent = new Intent(ChoiceActivity.this, DataActivity.class);
			startActivity(intent);
			finish();
		});

		parameter.setOnClickListener(v -> {
			dialogPersonalData.dismiss();
			if (dialogParameters == null)
				initializeDialogParameters();
			dialogParameters.show();
		});
	}

	/**
	 * Stores the answer-mode choice in the default shared preferences under "parameters" as either
	 * "simpleChoice" or "multipleChoice".
	 */
	public void initializeDialogParameters()
	{
		Log.d(TAG, "initializeDialogParameters()");

		dialogParameters = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogParameters);
		dialogParameters.setContentView(R.layout.dialog_param);

		paramRadioGroup = (RadioGroup) dialogParameters.findViewById(R.id.radiogroup);
		RadioButton multipleChoice = (RadioButton) dialogParameters.findViewById(R.id.multiple_choice);
		RadioButton simpleChoice = (RadioButton) dialogParameters.findViewById(R.id.simple_choice);

		// Any other stored value, including a missing key that reads as "", checks the
		// multiple-choice button.
		if (sharedPrefs.getString("parameters", "").equals("simpleChoice")) {
			simpleChoice.setChecked(true);
		} else {
			multipleChoice.setChecked(true);
		}

		// cancel button
		Button cancel_button = (Button) dialogParameters.findViewById(R.id.button_cancel);
		// Because the dialog is reused, cancelling keeps whichever radio button was last checked,
		// and that one is shown the next time the dialog opens.
		cancel_button.setOnClickListener(v -> dialogParameters.dismiss());

		// valider button
		Button button_confirm = (Button) dialogParameters.findViewById(R.id.button_confirm);
		button_confirm.setOnClickListener(v -> {
			if(paramRadioGroup.getCheckedRadioButtonId() == R.id.simple_choice){
				// commit() writes synchronously, so the saved value can be read as soon as the
				// toast appears.
				sharedPrefs.edit().putString("parameters", "simpleChoice").commit();
			} else {
				sharedPrefs.edit().putString("parameters", "multipleChoice").commit();
			}

			dialogParameters.dismiss();
			Tools.showToast(getApplicationContext(), getString(R.string.save_choice));
		});

	}

	/**
	 * sess has the form "<session label> <id>" as built in initializeDialogSessions, so the id is
	 * the third word. This holds only if the session label string is two words. count starts
	 * with "<n>." and its first word becomes part of the title.
	 */
	public void initializeDialogDetailsSession(String sess, String count){
		Log.d(TAG,"initializeDialogDetailsSession()");

		// A new dialog is built on every call and replaces the previous reference, so the caller
		// must call show() on the field after this returns.
		dialogShowDetalisSession = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogShowDetalisSession);

		// data
		String[] parts = sess.split(" ");
		Log.d("SessionId ","SessionId "+parts[2]);
		// A third word that is not numeric throws NumberFormatException, and fewer than three
		// words throws ArrayIndexOutOfBoundsException.
		int id =Integer.parseInt(parts[2]);
		extractor.open();
		ArrayList<SessionSheet> list = extractor.getSessionSheetsBySessionId(id);
		extractor.close();

		dialogShowDetalisSession.setContentView(R.layout.dialog_details_session);
		Button prev_btn = (Button) dialogShowDetalisSession.findViewById(R.id.prev_btn);
		prev_btn.setOnClickListener(v -> dialogShowDetalisSession.dismiss());

		ListView listePerso = (ListView) dialogShowDetalisSession.findViewById(R.id .listviewperso);
		TextView title = (TextView) dialogShowDetalisSession.findViewById(R.id.title);
		// For example, a counter of "3. type : 14:05" makes the title end in "3.".
		title.setText(getString(R.string.detailsSession) + " " + count.split(" ")[0]);

		ArrayList<HashMap<String, String>> liste = new ArrayList<>();
		HashMap<String, String> element;
		Sheet sheet;

		for (SessionSheet sessionSheet : list){
			element = new HashMap<>();

			// The extractor is opened and closed once per row to look up each sheet name; the
			// lookup must not return null, or getName() throws.
			extractor.open();
			sheet = extractor.getNameSheetByIdSheet(sessionSheet.getSheetId());
			extractor.close();
			element.put(getString(R.string.sheet), sheet.getName());
			element.put(getString(R.string.timer), sessionSheet.getSessionSheetTimer() + getString(R.string.second));
			// When like is null or neither "true" nor "false", no like entry is added and that
			// cell gets no value from the adapter.
			if(sessionSheet.getLike() != null && sessionSheet.getLike().equalsIgnoreCase("true")){
				element.put( getString(R.string.like) , getString(R.string.yes));
			} else if(sessionSheet.getLike() != null && sessionSheet.getLike().equalsIgnoreCase("false")){
				element.put( getString(R.string.like) , getString(R.string.no));
			}
			element.put(getString(R.string.detailLegend), sessionSheet.getLegend());

			liste.add(element);
		}

		SimpleAdapter listSessionAdapter = new SimpleAdapter (this.getBaseContext(),
				liste,
				R.layout.list_item_details_session,
				new String[] {getString(R.string.sheet), getString(R.string.timer), getString(R.string.like) , getString(R.string.detailLegend)},
				new int[] {R.id.sheetName, R.id.timer, R.id.like, R.id.legend}
		);

		listePerso.setAdapter(listSessionAdapter);
	}

	/**
	 * Keeps the current person's sessions whose date text, before the first space, equals the
	 * given day ignoring case. It lists them in reverse of the extractor's order, and clicking a
	 * row opens the details dialog for that session.
	 */
	public void initializeDialogSessions(String date)
	{
		Log.d(TAG,"initializeDialogSessions()");

		dialogShowSessions = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogShowSessions);

		// data
		ArrayList <Session> list = new ArrayList<>();

		extractor.open();
		// The returned list must not be null, because the loop below iterates over it directly.
		ArrayList<Session> lstSession = extractor.getSessionsForCurrentPerson();
		extractor.close();

		for (Session onesession : lstSession){
			String dateOnlyDay= onesession.getDate().split(" ")[0];
			if(dateOnlyDay.equalsIgnoreCase(date)) {
				list.add(onesession);
			}
		}

		dialogShowSessions.setContentView(R.layout.dialog_consult_sessions);
		Button prev_btn = (Button) dialogShowSessions.findViewById(R.id.prev_btn);
		prev_btn.setOnClickListener(v -> dialogShowSessions.dismiss());

		final ListView listePerso = (ListView) dialogShowSessions.findViewById(R.id.listviewperso);
		TextView title = (TextView) dialogShowSessions.findViewById(R.id.title);
		title.setText(getString(R.string.sessionsFor) +" "+ date);

		ArrayList<HashMap<String, String>> liste = new ArrayList<>();
		HashMap<String, String> element;

		// sessions listed from the last one to the first one
		int i = 1;
		// The numbering runs opposite to j: with three sessions [a, b, c], the rows are "1." for
		// c, "2." for b and "3." for a.
		for (int j = list.size(); j > 0; j--) {
			element = new HashMap<>();

			element.put(getString(R.string.session), getString(R.string.session) + " "+list.get(j-1).getSessionId());
			// Each date must have a second space-separated part (the time), or index 1 throws.
			element.put(getString(R.string.sessionCounter), i + ". " + list.get(j-1).getType() + " : " + list.get(j-1).getDate().split(" ")[1]);
			i++;

			liste.add(element);
		}

		SimpleAdapter listSessionAdapter = new SimpleAdapter (this.getBaseContext(),
				liste,
				R.layout.list_item,
				new String[] {getString(R.string.sessionCounter)},
				new int[] {R.id.item}
		);

		listePerso.setAdapter(listSessionAdapter);
		listePerso.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id)
			{
				// On récupère l'item cliqué
				HashMap<String, String> item = (HashMap<String, String>) listePerso.getItemAtPosition(position);
				// The session label and the counter stored in the clicked row's map are passed on,
				// and the details dialog is rebuilt on each click.
				initializeDialogDetailsSession(item.get(getString(R.string.session)), item.get(getString(R.string.sessionCounter)));
				dialogShowDetalisSession.show();
			}
		});
	}

	/**
	 * Shows the distinct session days of the current person in first-seen order, numbered from the
	 * count down to 1. A null list shows a toast instead; an empty list shows an empty dialog.
	 */
	public void initializeDialogDateSession()
	{
		Log.d(TAG,"initializeDialogDateSession()");

		dialogShowDate = new Dialog(ChoiceActivity.this);
		WelcomeActivity.initDialog(dialogShowDate);

		// data
		extractor.open();
		ArrayList<Session> list = extractor.getSessionsForCurrentPerson();
		extractor.close();

		if (list != null)
		{
			ArrayList<String>   lstDate     = new ArrayList<>();
			ArrayList<String>   lstDateOnly = new ArrayList<>();
			for (Session session : list){
				lstDate.add(session.getDate().split(" ")[0]);
			}
			// contains() on a list makes this step quadratic, but it keeps the first-seen order:
			// for the days [d1, d2, d1], the result is [d1, d2].
			for(String date: lstDate){
				if(!lstDateOnly.contains(date)){
					lstDateOnly.add(date);
				}
			}

			dialogShowDate.setContentView(R.layout.dialog_consult_sessions);
			Button prev_btn = (Button) dialogShowDate.findViewById(R.id.prev_btn);
			prev_btn.setOnClickListener(v -> dialogShowDate.dismiss());

			final ListView listePerso = (ListView) dialogShowDate.findViewById(R.id.listviewperso);
			TextView title = (TextView) dialogShowDate.findViewById(R.id.title);
			title.setText(getString(R.string.dateSessionTitle) + " " + Person.currentPerson.getFirstName() + " " + Person.currentPerson.getName());

			ArrayList<HashMap<String, String>> liste = new ArrayList<>();
			HashMap<String, String> element;

			int i = lstDateOnly.size();
			for (String date : lstDateOnly) {
				element = new HashMap<>();

				element.put(getString(R.string.dateSessionLabel),
						getString(R.string.dateSessionLabel) + " " + i + " " + getString(R.string.the) + " " + Tools.formattedAsDateTime(date));
				i--;

				liste.add(element);
			}

			SimpleAdapter listSessionAdapter = new SimpleAdapter (this.getBaseContext(),
					liste,
					R.layout.list_item,
					new String[] {getString(R.string.dateSessionLabel)},
					new int[] {R.id.item}
			);

			listePerso.setAdapter(listSessionAdapter);
			listePerso.setOnItemClickListener((adapter, v, position, id) -> {

				// On récupère l'item cliqué
				HashMap<String, String> item = (HashMap<String, String>) listePerso.getItemAtPosition(position);

				String text = item.get(getString(R.string.dateSessionLabel));
				String words[] = text.split(" ");

				// words[3] is used as the day to filter on, so this works only when the label and
				// "the" strings are single words and the formatted date is one token equal,
				// ignoring case, to the stored day prefix.
				initializeDialogSessions(words[3]);
				dialogShowSessions.show();
			});

			dialogShowDate.show();
		}
		else
		{
			Tools.showToast(getApplicationContext(), getString(R.string.noSession) + " " + Person.currentPerson.getFirstName() + " " + Person.currentPerson.getName());
		}
	}

	public void showBuyApp() {
		// The subscription price string is put into the message text with String.format.
		SubscribeAndAddAccount.getInstance(this).showDialogSubscribe(
				getResources().getString(R.string.subscription),
				String.format(getResources().getString(R.string.subscription_text_for_visit_expired), getResources().getString(R.string.subscription_price)),
				getResources().getString(R.string.subscribe),
				getResources().getString(R.string.cancel),
				false
		);
	}

	public void disconnection()
	{
		Log.d(TAG,"disconnection()");

		this.currentDialog = new DialogManager(ChoiceActivity.this,
				R.drawable.background_button_dialog,
				R.drawable.background_dialog_menu,
				R.string.dialog_disconnecte_title,
				R.string.dialog_disconnecte_main_message );

		this.currentDialog.setDialog();

		// Confirming clears the logged-in person and then finishes this activity; no action is set
		// for refusing here.
		this.currentDialog.yes.setOnClickListener(v -> {
			Person.currentPerson = null;
			currentDialog.endDialog();
			finish();
		});

		this.currentDialog.setCloseListener(false, true);
		this.currentDialog.showDialog();
	}

	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "onBackPressed()");

		// While the tutorial shows a step, emptying the queue and hiding the current view stops
		// the rest of the showcase; once it has ended, back disconnects.
		if(tutoBtnClicked && sequence.mShowcaseView != null){
			// Clearing the flag first means that the next back press goes to disconnection even if
			// the showcase is still on screen.
			tutoBtnClicked = false;
			if (sequence.mShowcaseQueue != null && sequence.mShowcaseQueue.size() > 0)
			{
				while (sequence.mShowcaseQueue.size() > 0)
				{
					sequence.mShowcaseQueue.remove();
				}
			}
			if (sequence.mShowcaseView != null)
			{
				sequence.mShowcaseView.hide();
			}

		} else {
			disconnection();
		}

	}

}
