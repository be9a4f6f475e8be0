/*
 * Picks the interface language once, then hands off to the activity named in the manifest
 * meta-data. onCreate loads a table of language codes and labels, then checkSavedLanguage skips
 * the choice in three cases: a language is already stored, AppManager reports a certain freemium
 * name, or a mode is already stored. Otherwise the screen waits for a tap on a view whose tag
 * holds a code. A confirm dialog then shows that code's label and, on yes, stores the code in
 * preferences and AppManager before moving on.
 */
package com.teltano.stimart.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltano.stimart.R;
import com.brimevel.platform.AppManager;

import java.util.HashMap;
import java.util.Map;

public class ChooseCountryActivity extends Activity {
    Bundle intentExtra;
    SharedPreferences sharedPreferences;
    AppManager appManager;
    /**
     * Maps a language code to the label shown in the confirm dialog. It is filled from the
     * lang_alter_tab array in onCreate.
     */
    Map<String, String> langAlterMap = new HashMap<>();
    static final String TAG = "ChooseCountryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_country);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        intentExtra = getIntent().getExtras();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        appManager = AppManager.getAppManager(this);

        String[] langEntries = getResources().getStringArray(R.array.lang_alter_tab);
        for (String entry : langEntries) {
            // Splits at the first comma only, so an entry "fr,Français, France" gives the code
            // "fr" and the label "Français, France". An entry with no comma throws
            // ArrayIndexOutOfBoundsException here.
            String[] splitEntry = entry.split(",", 2);
            langAlterMap.put(splitEntry[0], splitEntry[1]);
            Log.d(TAG, "put " + splitEntry[0] + "," + splitEntry[1]);
        }
        checkSavedLanguage();
    }

    private void checkSavedLanguage() {
        String langAlter = sharedPreferences.getString("lang_alter", null);
        if (langAlter != null && !langAlter.isEmpty()) {
            // already saved
            goToNextActivity();
        } else if (appManager.getFreemiumName() != null && appManager.getFreemiumName().equals("freemium_tooty")) {
            // For this freemium name, French is stored and the choice is never shown.
            saveLanguagePreferences("fr");
            goToNextActivity();
        } else {
            // When a mode is stored, the language AppManager reports is saved and the choice is
            // skipped. With no mode, the screen stays open for the user to pick.
            String mode = sharedPreferences.getString("mode", null);
            if (mode != null && !mode.isEmpty()) {
                // mode is already set
                saveLanguagePreferences(appManager.getLang());
                goToNextActivity();
            }
        }
    }

    private void saveLanguagePreferences(String langAlter) {
        // AppManager gets the value in memory at once, while apply writes the preference in the
        // background.
        sharedPreferences.edit().putString("lang_alter", langAlter).apply();
        appManager.setLangAlter(langAlter);
    }

    public void goToNextActivity() {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // next_class_path is read from the manifest meta-data
            String nextClassPath = applicationInfo.metaData.getString("next_class_path");
            Intent intent = null;
            Log.d(TAG, "Try to launch " + nextClassPath);
            // A missing next_class_path gives no intent, so the activity just finishes without
            // starting anything. Missing meta-data makes metaData null, which ends in the
            // NullPointerException branch.
            if (nextClassPath != null) {
                intent = new Intent(this, Class.forName(nextClassPath));
            }
            // The extras this activity was started with are passed on unchanged to the next
            // activity.
            if (intentExtra != null && intent != null)
                intent.putExtras(intentExtra);

            if (intent != null)
                startActivity(intent);
            // finish is reached only when nothing above threw; after any caught error this screen
            // stays open.
            finish();

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onClick(View view) {
        // The tapped view's tag must be a String language code that is a key of langAlterMap.
        final String tagLang = (String) view.getTag();
        showConfirmDialog(tagLang);
        Log.d(TAG, "chosen country : " + tagLang);
    }

    public void showConfirmDialog(final String tagLang) {
        Log.d(TAG, "chosen country : " + langAlterMap.get(tagLang));
        final Dialog dialogConfirm = new Dialog(this, R.style.DialogFullscreen);
        dialogConfirm.setContentView(R.layout.dialog_confirm_lang);
        TextView titleDialogConfirm = dialogConfirm.findViewById(R.id.title_dialog_confirm_lang);
        Button yesButton = dialogConfirm.findViewById(R.id.yesButton);
        Button noButton = dialogConfirm.findViewById(R.id.noButton);

        titleDialogConfirm.setText(langAlterMap.get(tagLang));

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLanguagePreferences(tagLang);
                dialogConfirm.dismiss();
                goToNextActivity();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirm.dismiss();
            }
        });

        dialogConfirm.show();
    }

}
