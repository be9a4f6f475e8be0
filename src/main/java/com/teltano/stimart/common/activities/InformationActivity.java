/*
 * Shows a full-screen notice that the subscription has expired, with the end date read from the
 * endSubscription preference. The menu button opens an information dialog built by the app's utils
 * Tools. The quit button sets MainActivity's step to STEP_QUIT_ON_SUBSCRIPTION_EXPIRED and cancels
 * the dialog, and the cancel listener then finishes with RESULT_FINISH_APP.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.brimevel.tools.Tools;

public class InformationActivity extends Activity {
	private static final String TAG = "InformationActivity";
	protected Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(InformationActivity.this);
		dialog = new Dialog(this, R.style.DialogFullscreen);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.dialog_subscription_expired);
		
		TextView subscriptionText = dialog.findViewById(R.id.subscriptionText);
		// This string resource must hold a format specifier that receives the formatted end date.
		String textToDisplay = getResources().getText(R.string.subscription_expired_text_for_institution).toString();
		String endDate = sharedPrefs.getString("endSubscription", "");
		subscriptionText.setText(String.format(textToDisplay, Tools.formattedAsDate(endDate)));
		
		ImageButton menuButton = dialog.findViewById(R.id.menu_button_info);
		menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InformationActivity context = InformationActivity.this;
                com.teltano.stimart.utils.Tools.showDialogInformation(context, PreferenceManager.getDefaultSharedPreferences(context)).show();
            }
        });

		// The dialog can still be cancelled with the back key, which reaches this same listener
		// but leaves MainActivity.currentStep unchanged.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(TAG, "onCancelListener - onCancel");
				dialog.dismiss();

				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				setResult(MainActivity.RESULT_FINISH_APP);
				finish();
			}});

		// Quit button
		Button quitButton = dialog.findViewById(R.id.quitter);
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before cancel() so the step is already in place when the cancel listener
				// finishes the activity.
				MainActivity.currentStep = MainActivity.STEP_QUIT_ON_SUBSCRIPTION_EXPIRED;

				dialog.cancel();
			}
		});
		dialog.show();
	}
}
