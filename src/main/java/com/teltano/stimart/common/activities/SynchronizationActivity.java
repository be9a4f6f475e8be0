/*
 * Builds a full-screen synchronization dialog from the launch extras, shows when the last run
 * happened, and either starts the run at once or waits for a button press. Concrete subclasses
 * implement launch(type, initialStep) and report back through setSynchroProgress and
 * onSynchroFinish. onSynchroFinish switches the dialog to its end state and, two seconds later,
 * dismisses it and finishes with a result code for the caller. The extras "autoLaunch",
 * "initialStep", "type", "synchroClass" and "code" are read once in onCreate; without extras no
 * dialog or widget is created.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.brimevel.platform.SynchroFinishInterface;
import com.brimevel.tools.Tools;

/**
 * Shows the synchronization dialog; subclasses run the actual synchronization.
 */

public abstract class SynchronizationActivity extends Activity implements SynchroFinishInterface
{
    private static String TAG = "SynchronizationActivity";

    Dialog dialog ;
    protected ProgressBar progressBar;
    protected ProgressBar progressBarSpinning;
    protected TextView progressStatus;
    protected TextView text;
    protected Button continueBtn;

    protected SharedPreferences sharedPrefs;
    /**
     * Copied from the "synchroClass" extra in onCreate.
     */
    protected String synchroClass;

    /**
     * Stored by onSynchroFinish; finishActivityWithResult maps 0 to RESULT_SYNCHRO_RES and any
     * other value to RESULT_SYNCHRO_RES_MAX_DOWNLOADS_REACHED.
     */
    protected int       resultcode;
    protected String    codeForEndOfSynchro;
    /**
     * String resource id that onSynchroFinish shows through setText(int), so it must hold a valid
     * id by then.
     */
    protected int       endMessage;

    /**
     * Listener that ends the activity with the stored result; this class only creates it.
     */
    protected View.OnClickListener quit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // With no extras the whole dialog setup is skipped, so dialog and the widget fields stay
        // null.
        if( intent.getExtras() != null )
        {
            // A missing "autoLaunch" reads as false and a missing "initialStep" as 0.
            boolean autoLaunch = intent.getExtras().getBoolean("autoLaunch");
            int initialStep = intent.getExtras().getInt("initialStep");
            final String type = intent.getExtras().getString("type");
            synchroClass = intent.getExtras().getString("synchroClass");
            codeForEndOfSynchro = intent.getExtras().getString("code");

            Log.d(TAG, "onCreate()" );
            Log.d(TAG, autoLaunch + "     " + type  + " codeForEndOfSynchro :" + codeForEndOfSynchro );

            // Touches outside the dialog do not close it; only the back key can cancel it.
            dialog = new Dialog( this , R.style.DialogFullscreen );
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView( R.layout.dialog_synchronization_layout );

            Log.d(TAG, "Setting flag keep screen on");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final TextView headingText = (TextView) dialog.findViewById(R.id.textView1);
            continueBtn = (Button) dialog.findViewById(R.id.button_begin_synchro);
            text = (TextView) dialog.findViewById(R.id.text);

            progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
            progressBarSpinning = (ProgressBar) dialog.findViewById(R.id.progressBar_spinning);
            progressStatus = (TextView) dialog.findViewById(R.id.progress_status);

            quit = new View.OnClickListener(){
                public void onClick(View v) {
                    finishActivityWithResult();
                }
            };

            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults describe the general synchronization; type "resources" swaps in its own
            // preference key and texts and sets a heading, while -1 in update_text leaves the
            // layout's heading untouched.
            String last_synchro_key = "synchroDate";
            int update_text = -1;
            int dernieresynchroText = R.string.dernieresynchro;
            int passynchroText =  R.string.passynchro;

            if (type != null && type.equals("resources")) {
                last_synchro_key = "synchroResDate";
                dernieresynchroText = R.string.dernieresynchro_res;
                passynchroText =  R.string.passynchro_res;
                update_text = R.string.update_resources;
            }

            if (update_text != -1) headingText.setText(update_text);
            String synchro_date = Tools.formattedAsDateTime(this.sharedPrefs.getString(last_synchro_key, null));
            Log.d(TAG, "get synchro res date ---> key : " + last_synchro_key + " -> value : " + synchro_date);
            // A null result selects the "never synchronized" text; otherwise the label is followed
            // by the formatted date.
            if (synchro_date == null) {
                text.setText(passynchroText);
            } else {
                text.setText(getString(dernieresynchroText) + " " + synchro_date);
            }

            // Auto launch hides the button and starts at the requested step; the manual path
            // starts at step 0, and cancelling the dialog finishes without setting a result.
            if (autoLaunch) {
                continueBtn.setVisibility(View.GONE);
                launch(type, initialStep);
            } else {
                View.OnClickListener continueListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        launch(type);
                    }
                };

                continueBtn.setOnClickListener(continueListener);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                });
            }
            dialog.show();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts the run from step 0.
     */
    protected void launch(String type) {
        launch(type, 0);
    }
    /**
     * Implementations start the synchronization of the given type from initialStep;
     * setSynchroProgress and onSynchroFinish are the hooks this class offers for reporting back.
     */
    protected abstract void launch(String type, int initialStep);

    /**
     * When finish synchro, display returning message and finish activity after 2 seconds
     */
    public void onSynchroFinish(int resultcode) {
        Log.d(TAG, "onSynchroFinish with result code = " + resultcode);
        this.resultcode = resultcode;
        progressBar.setVisibility(View.GONE);
        progressBarSpinning.setVisibility(View.GONE);
        progressStatus.setVisibility(View.GONE);

        // The button keeps its old click listener; only its look, text and enabled state change.
        if (continueBtn != null) {
            continueBtn = (Button) dialog.findViewById(R.id.button_begin_synchro);
            continueBtn.setEnabled(true);
            continueBtn.setBackgroundResource(R.drawable.background_button_menu_rounded);
            continueBtn.setText(R.string.retour);
        }
        if (text !=null) {
            text = (TextView) dialog.findViewById(R.id.text);
            text.setText(endMessage);
        }

        // Handler() binds to the calling thread's Looper, so this method must run on a thread that
        // has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finishActivityWithResult();
            }
        }, 2000);
     }

    /**
     * The text update is posted to the UI thread; progress 40 shows "40%".
     */
    public void setSynchroProgress(final int progress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressStatus.setText(progress + "%");
            }
        });

        progressBar.setProgress(progress);
    }
    /**
     * Example: resultcode 0 yields RESULT_SYNCHRO_RES; 3 yields
     * RESULT_SYNCHRO_RES_MAX_DOWNLOADS_REACHED.
     */
    private void finishActivityWithResult() {
        Log.d(TAG, "finishActivityWithResult with result code = " + resultcode);
        dialog.dismiss();
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            if (resultcode == 0) {
                this.setResult(MainActivity.RESULT_SYNCHRO_RES);
            } else {
                this.setResult(MainActivity.RESULT_SYNCHRO_RES_MAX_DOWNLOADS_REACHED);
            }
            this.finish();
    }
}
