/*
 * Runs data or resource synchronization on top of a common synchronization screen, whose inherited
 * fields hold the views, preferences and an optional class name. launch picks the synchronization
 * object: either a configured class built by reflection, or one made by a lazily created
 * SynchronizationFactory. It then runs that object in a SynchronizationTask from the given step.
 * Progress and results come back through onStepFinish, onError and onSynchroFinish. These update
 * the screen on the UI thread and record the step and the app version in preferences.
 */
package com.teltano.esouvenirs.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.model.SynchronizationFactory;
import com.brimevel.platform.AppManager;
import com.brimevel.platform.SynchroInterface;
import com.brimevel.platform.server.Http;
import com.brimevel.platform.server.SynchronizationTask;
import com.brimevel.tools.Tools;

/**
 * Synchronization screen for data and resources.
 */

public class SynchronizationActivity extends com.teltano.stimart.common.activities.SynchronizationActivity {

    static SynchronizationFactory synchronizationFactory;

    /**
     * Created on the first call and reused for every later launch, since the field is static.
     */
    public static SynchronizationFactory getSynchronizationFactory() { //Lazily created shared factory
        if (synchronizationFactory == null) {
            synchronizationFactory = new SynchronizationFactory();
        }
        return synchronizationFactory;
    }

    protected void launch(final String type, int initialStep) {
        // When offline, nothing starts and only a toast is shown.
        if (Http.isOnline(getApplicationContext())) { //connection & type  code

            SynchroInterface currentSynchronization;
            //Specific synch
            currentSynchronization = null;
            // The configured class must declare a (Context, SharedPreferences, String)
            // constructor. Any failure to find or run it returns silently, with nothing started
            // and the button untouched.
            if (synchroClass != null) { //Specific synchronization class, if configured
                try {
                    currentSynchronization = (SynchroInterface) Class.forName(synchroClass).getDeclaredConstructor(Context.class, SharedPreferences.class, String.class).newInstance(SynchronizationActivity.this, sharedPrefs, type);
                } catch (Exception e) {
                    return;
                }
            }

            // Normal Data synchro
            if (type == null || type.equals("data")) {
                if (currentSynchronization == null) {
                    currentSynchronization = getSynchronizationFactory().createSynchronizationData(SynchronizationActivity.this,
                            sharedPrefs, type);
                }
                text.setText(R.string.synchroencours);
                endMessage = R.string.synchrotermine;
            } else if (type.equals("resources")) { // Resource synchronization
                if (currentSynchronization == null) {
                    currentSynchronization = getSynchronizationFactory().createSynchronizationResources(
                            SynchronizationActivity.this, sharedPrefs, type, codeForEndOfSynchro, SynchronizationActivity.this);
                }
                // Start at step 0
                onStepFinish(0);
                endMessage = R.string.synchrotermine_res;
            }
            // A type that is neither data nor resources, with no configured class, leaves this
            // null, so no task starts.
            if (currentSynchronization != null) {
                new SynchronizationTask(currentSynchronization,
                        SynchronizationActivity.this, sharedPrefs, initialStep).execute();
                // While the task runs, the continue button is greyed out and rewired to the
                // inherited quit listener.
                continueBtn.setEnabled(false);
                continueBtn.setBackgroundResource(R.drawable.round_button_off);
                continueBtn.setOnClickListener(quit);
            }
        } else {
            Tools.showToast(getApplicationContext(), getString(R.string.erreurconnexioninternet));
        }
    }

    @Override
    public void onSynchroFinish(int code) {
        super.onSynchroFinish(code);
        // Stored after the parent has handled the end code; commit writes synchronously.
        sharedPrefs.edit().putString("current_version_name", AppManager.getAppManager().getVersionName()).commit();
    }

    /**
     * Updates the displayed step text and progress views, and stores the step.
     *
     * @param step level
     */
    @Override
    public void onStepFinish(int step) {
        // text of the current download step, or the default one
        final int resId = this.getResources().getIdentifier("resource_download_step_" + step, "string", this.getPackageName());
        // getIdentifier returns 0 when no matching string exists. For example, step 3 shows
        // resource_download_step_3 if it is defined, otherwise the default text.
        String stepText = getString(R.string.synchroencours_res);
        if (resId != 0) {
            stepText = getString(resId);
        }else{
            stepText = getString(R.string.synchroencours_res);
        }

        runOnUi(stepText);
        // Step 0 shows the determinate bar and status; any other step shows the spinning
        // indicator. All view changes go through runOnUiThread, so this can be called off the UI
        // thread.
        if (step == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBarSpinning.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressStatus.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    progressStatus.setVisibility(View.GONE);
                    progressBarSpinning.setVisibility(View.VISIBLE);
                }
            });
        }
        Log.d("onStepFinish", "write SP : " + step);
        // The last finished step is kept under managerResourcesStep; apply writes it
        // asynchronously.
        sharedPrefs.edit().putInt("managerResourcesStep", step).apply();
    }


    //Shows the resource synchronization error
    public void onError() {
        // Turns the continue button into a back button that finishes the screen, replacing the
        // quit listener set by launch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(getString(R.string.error_synchro_resources));
                progressBar.setVisibility(View.GONE);
                progressStatus.setVisibility(View.GONE);
                continueBtn.setText(R.string.retour);
                continueBtn.setVisibility(View.VISIBLE);
                continueBtn.setEnabled(true);
                continueBtn.setBackgroundResource(R.drawable.background_button_menu_rounded);
                continueBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The text is a final parameter so the Runnable can post it to the UI thread.
     */
    private void runOnUi(final String textToDisplay) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(textToDisplay);
            }
        });
    }
}
