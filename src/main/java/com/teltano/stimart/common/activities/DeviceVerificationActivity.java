/*
 * Runs a device identification step behind a full-screen dialog that the back key and outside taps
 * cannot dismiss. Tapping the button while online starts a CheckOrSetDeviceTask with a URL built
 * from shared preferences and disables the button; the task reports back through the
 * CheckOrSetDeviceInterface callbacks. onFailure re-enables the button for another try, while the
 * verification failure, success and warning callbacks close the dialog and finish with RESULT_KO,
 * RESULT_OK or RESULT_WARNING. Success also stores subscription dates, a generated serial number,
 * the user id and a first-launch time.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.brimevel.account.Account;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.CheckOrSetDeviceInterface;
import com.brimevel.platform.server.CheckOrSetDeviceTask;
import com.brimevel.platform.server.ConnectionConstants;
import com.brimevel.platform.server.Http;
import com.brimevel.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceVerificationActivity extends Activity
		implements CheckOrSetDeviceInterface {
	
	private static final String TAG = "DeviceVerification";
	
	private static final int STEP_IDENTIFICATION = 1;
	private static final int STEP_ENTER_CODE = 2;
	
	
	private static int CURRENT_STEP;
	
	Context context = this;
	protected SharedPreferences sharedPrefs;

	Dialog dialog;
	
	TextView text;
	Button button;

	boolean afterProcessing;



	View.OnClickListener backToMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		afterProcessing = false;
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);


		initializeDialog();
	}

	
	public void initializeDialog() {
		dialog = new Dialog(this, R.style.DialogFullscreen);
		// With both set to false, neither the back key nor a touch outside cancels the dialog, so
		// the cancel listener runs only when code calls cancel().
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setContentView(R.layout.dialog_device_identification_layout);

		button = (Button)dialog.findViewById(R.id.identifier);
		text = (TextView) dialog.findViewById(R.id.verification_textview);

		setListeners();
		dialog.show();
	}
	
	protected void setListeners() {
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancel() - dialog");

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// Resets MainActivity's shared step before asking the caller to end the app.
				MainActivity.currentStep = MainActivity.STEP_START;
				setResult(MainActivity.RESULT_FINISH_APP);
				finish();
			}});
		
		View.OnClickListener identificationListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "onClick() - identificationListener");
				// When offline, only a toast is shown and the button stays enabled. When online,
				// the request starts first and the button is then disabled until a callback
				// arrives.
				if(Http.isOnline(context)) {
					afterProcessing = true;
					launchCheckOrSetDevice();

					text.setText(R.string.identificationencours);
					button.setEnabled(false);
					button.setBackgroundResource(R.drawable.round_button_off);
				}
				else{
					Tools.showToastBackgroundWhite(getApplicationContext(),
							getString(R.string.erreurconnexioninternet));
				}
			}
		};
		
		button.setOnClickListener(identificationListener);
	}

	

	protected void launchCheckOrSetDevice() {
		Log.d("Stimart DeviceVerif", "launchCheckOrSetDevice");
		try {
			// Building the URL can throw UnsupportedEncodingException. In that case no task
			// starts, and no callback ever re-enables the button.
			new CheckOrSetDeviceTask(this, ConnectionConstants.urlCheckAndSetDevice(sharedPrefs)).execute();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Dismissing here keeps the dialog's window from outliving the activity.
        if(null != dialog && dialog.isShowing()){
			dialog.dismiss();
			dialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
		// Any pause, such as leaving the app, ends this step with RESULT_FINISH_APP.
		setResult(MainActivity.RESULT_FINISH_APP);
		finish();
	}
	
	public void finishWithSuccessResult() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}
	
	public void finishWithFailureResult() {
		Intent returnIntent = new Intent();
		setResult(MainActivity.RESULT_KO, returnIntent);
		finish();
	}
	
	public void finishWithWarningResult() {
		Intent returnIntent = new Intent();
		setResult(MainActivity.RESULT_WARNING,returnIntent);
		finish();
	}

	@Override
	public void onFailure(JSONObject res, int errorCode) {
		// Error code 18 gets the server-down message; every other code gets the generic one.
		switch (errorCode) {
			case 18:
				Tools.showToastBackgroundWhite(this, getString(R.string.error_server_down));
				break;
			default:
				Tools.showToastBackgroundWhite(this, getString(R.string.error_undefined));
				break;
		}
		// Restores the idle text and the enabled button so the user can try again.
		text.setText(R.string.identificationText);
		button.setEnabled(true);
		button.setBackgroundResource(R.drawable.background_button_menu_rounded);
	}

	@Override
	public void onDeviceVerificationFailure(JSONObject res) {
        if(null != dialog && dialog.isShowing())
            dialog.dismiss();
        Log.d(TAG, "onDeviceVerificationFailure");
		try {
			// Subscription dates are stored even on failure. A JSON error there is only printed,
			// and the failure result is still sent.
			ConnectionConstants.setSubscriptionDates(res, sharedPrefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		finishWithFailureResult();
	}

	@Override
	public void onDeviceVerificationSuccess(JSONObject resToValue, boolean displaySuccessMessage) {
		if(null != dialog && dialog.isShowing())
			dialog.dismiss();
        Log.d(TAG, "onDeviceVerificationSuccess");
		try {
			ConnectionConstants.setSubscriptionDates(resToValue, sharedPrefs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// optString gives "" when the key is absent, so the stored serial number is replaced only
		// by a non-empty value.
		String serialNumberGenerated = resToValue.optString("serialNumberGenerated");
        Log.d(TAG, "serialNumberGenerated : " + serialNumberGenerated);
		if(!serialNumberGenerated.equals("")){
			sharedPrefs.edit().putString("serialNumberGenerated", serialNumberGenerated).apply();
			AppManager.getAppManager().setSerialNumberGenerated(serialNumberGenerated);
		}
		/* Set userId in sharedPref*/
		int userId;
		try {
			userId = resToValue.optInt("userId");
            Log.d(TAG, "userId : " + userId);
			// The user id is filled in only when the stored id is 0, a stored account exists and
			// the response's id is nonzero; optInt gives 0 when the key is absent. For example, a
			// stored 0 and a response of 42 saves 42, while a stored 7 is kept.
			if (Account.getUserIdFromSP(sharedPrefs) == 0) {
				Account userAccount = Account.getAccountFromSP(sharedPrefs);
				if (userId != 0 && userAccount != null) {
					userAccount.setUserId(userId);
					userAccount.saveInSP(sharedPrefs);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Rewritten on every successful verification, not only the first.
		Date date= new Date();
		sharedPrefs.edit().putString("firstLaunch",
				Tools.dateTimeToString(date))
				.apply();

		if (displaySuccessMessage) {
			String institutionName = sharedPrefs.getString("institution", null);
            Log.d(TAG, "institutionName : " + institutionName);
			// Without a stored institution, the plain success message is shown. With one, its name
			// is appended after a space.
			if (institutionName == null)
				Tools.showToast(getApplicationContext(),
					getApplicationContext().getString(R.string.identificationreussie));
			else
				Tools.showToast(getApplicationContext(),
					getApplicationContext().getString(R.string.identificationreussie_institution) + " " + institutionName);
		}

		finishWithSuccessResult();
	}

	@Override
	public void onDeviceVerificationWarning(JSONObject res) {
		if(null != dialog && dialog.isShowing())
			dialog.dismiss();

		finishWithWarningResult();
	}
}
