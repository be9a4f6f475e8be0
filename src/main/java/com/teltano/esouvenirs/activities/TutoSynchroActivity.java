/*
 * Runs a guided tour of the synchronisation screen in which each control explains itself in a
 * tooltip when tapped, except home, which opens the welcome screen. onCreate wires all six buttons
 * and then starts a six-step tooltip sequence over them. No tap here updates, synchronises or
 * sends anything. Leaving by the home button or the system back key opens the welcome screen and
 * finishes this activity.
 */
package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.showCase.MaterialShowcaseSequence;
import com.teltano.esouvenirs.showCase.MaterialShowcaseView;
import com.teltano.esouvenirs.showCase.ShowcaseConfig;

/**
 * TutoSynchroActivity is the Activity responsible for showing the tutorial on the SynchroActivity.
 */
public class TutoSynchroActivity extends Activity {

    /**
     * Set to the application context in onCreate and shared by all instances of the activity.
     */
    private static Context context;
    private Button buttonUpdateApp, buttonUpdateRes, buttonSynchroProfileAndSendData
            ,buttonHome,buttonTuto,buttonRetour;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_tuto_synchro);

        context = TutoSynchroActivity.this.getApplicationContext();


        // Each tap builds a new tooltip that is not kept anywhere. onBackPressed never looks at
        // tooltips and always goes to the welcome screen.
        buttonUpdateApp = (Button)findViewById(R.id.updateApp);
        buttonUpdateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new MaterialShowcaseView.Builder(TutoSynchroActivity.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_update_app))
                        .show();
            }
        });
        buttonUpdateRes = (Button)findViewById(R.id.updateRes);
        buttonUpdateRes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new MaterialShowcaseView.Builder(TutoSynchroActivity.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_update_sheets))
                        .show();
            }
        });
        buttonSynchroProfileAndSendData = (Button)findViewById(R.id.syncroProfils);
        buttonSynchroProfileAndSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new MaterialShowcaseView.Builder(TutoSynchroActivity.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_synchro_data))
                        .show();
            }
        });

        buttonTuto = (Button)findViewById(R.id.tuto_btn);
        buttonTuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new MaterialShowcaseView.Builder(TutoSynchroActivity.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_tuto))
                        .show();
            }
        });

        // The home button opens the welcome screen instead of showing a tooltip.
        buttonHome = (Button)findViewById(R.id.home_btn);
        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TutoSynchroActivity.this, WelcomeActivity.class);
                startActivity(intent);
                // finish removes this tutorial from the back stack, so pressing back from the
                // welcome screen does not return here.
                finish();
            }
        });

        // The on-screen back button only explains itself. Leaving is done with home or the system
        // back key.
        buttonRetour = (Button)findViewById(R.id.back_btn);
        buttonRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new MaterialShowcaseView.Builder(TutoSynchroActivity.this)
                        .setTarget(v)
                        .setDismissText(getString(R.string.tutorial_ok_end))
                        .setContentText(getString(R.string.tutorial_leave_dialog))
                        .show();
            }
        });

        // The sequence is started last, after every target button has been found, since each step
        // needs a non-null view.
        presentSynchroSequence();
    }



    /**
     * Presente une séquence de ToolTip à l'utilisateur
     */
    private void presentSynchroSequence() {

        // The sequence is local and not kept, so unlike the sheet tutorial, a back press cannot
        // cancel it step by step; back simply leaves the screen.
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(10);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "");
        sequence.setConfig(config);
        sequence.addSequenceItem(
                buttonUpdateApp,
                getString(R.string.tutorial_update_app), getString(R.string.tutorial_ok)

        );
        sequence.addSequenceItem(
                buttonUpdateRes,
                getString(R.string.tutorial_update_sheets), getString(R.string.tutorial_ok)
        );
        sequence.addSequenceItem(
                buttonSynchroProfileAndSendData,
                getString(R.string.tutorial_synchro_data), getString(R.string.tutorial_ok)
        );
        sequence.addSequenceItem(
                buttonTuto,
                getString(R.string.tutorial_tuto), getString(R.string.tutorial_ok)
        );
        // The back button's step uses the leave-dialog text. The home button's step comes last and
        // uses the back text with the end dismiss text.
        sequence.addSequenceItem(
                buttonRetour,
                getString(R.string.tutorial_leave_dialog), getString(R.string.tutorial_ok)
        );
        sequence.addSequenceItem(
                buttonHome,
                getString(R.string.tutorial_back), getString(R.string.tutorial_ok_end)
        );

        // Start
        sequence.start();

    }

    /**
     * Goes back to the welcome screen and closes this activity
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }
}
