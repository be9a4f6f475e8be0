package com.teltano.esouvenirs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.dao.ExtractorEsouvenirs;
import com.teltano.esouvenirs.model.Category;
import com.teltano.esouvenirs.model.Sheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Cette classe abstraite définit une page générique de catégorie filles et
 * permet de choisir les paramètres d'une session de jeu. Après avoir
 * déterminer le type d'activité, cette page lance une activité SheetActivity
 * si l'utilisateur choisit une catégorie.
 */
public abstract class CategoryActivity extends Activity {

    String TAG = "CategoryActivity";
    int titleId;
    int layout;
    SparseArray<Category> categoryArray = null;
    int[] categoryIds = null;
    protected String lastActivity = null;
    private ExtractorEsouvenirs extractorEsouvenirs;

    /**
     * Subclasses must call this before super.onCreate runs its body: onCreate reads titleId,
     * layout and categoryIds, and a null categoryIds throws in the button loop.
     */
    protected void setParamters(int titleId, int layout, SparseArray<Category> categoryArray, int[] categoryIds) {
        this.titleId = titleId;
        this.layout = layout;
        this.categoryArray = categoryArray;
        this.categoryIds = categoryIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_category); // layout générique de catégorie

        // Data Manager
        extractorEsouvenirs = new ExtractorEsouvenirs(this);

        // Titre de la page
        TextView title = (TextView) findViewById(R.id.selectCategoryTitle);
        title.setText(getString(titleId));

        // Inflate the category layout set by setParamters
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.layout_category);
        // Attaching to rl (third argument true) makes the category buttons part of the view tree,
        // so findViewById below can find them; the loop must run after this inflate.
        LayoutInflater.from(getApplicationContext()).inflate(layout, rl, true);
        // Set up button
        Button button;
        // Index i is the rank passed to setSessionType and also the key into categoryIds, so the
        // order of ids in categoryIds fixes which session type each button starts.
        for (int i = 0; i < categoryIds.length; i++) {
            button = (Button) findViewById(categoryIds[i]);
            Log.d(TAG, " for : " + i);
            myClick(button, i);
        }

    }

    /**
     * myClick Listener() pour charges les fiches des catégories choisies avec
     * le label "category" correspondant.
     *
     * @param button le bouton de la catégorie choisie.
     * @param rank le rang de la catégorie dans categoryIds.
     */
    public void myClick(Button button, final int rank) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " onClick : " + rank);
                // categoryArray is keyed by the button view id, not by rank; an id with no entry
                // gives a null category.
                final Category category = categoryArray.get(categoryIds[rank]);

                // définition du type d'activité
                setSessionType(rank);
                Log.d("ChoiceActivity.typeSession", "ChoiceActivity.typeSession " + ChoiceActivity.typeSession);
                // génération de la liste des fiches
                final List<Sheet> sheets = generateSession(category);
                // Lancement de l'activité suivante.
                Intent activity = new Intent(CategoryActivity.this, SheetActivity.class);
                // The cast relies on the extractor returning an ArrayList of Parcelable sheets;
                // another List type throws ClassCastException here.
                activity.putParcelableArrayListExtra("sheets", (ArrayList<? extends Parcelable>) sheets);
                // The "from" extra is only sent for "Theme" or "Decade"; any other value, or null,
                // leaves it out.
                if (lastActivity != null && lastActivity.equals("Theme")) {
                    activity.putExtra("from", lastActivity);
                } else if (lastActivity != null && lastActivity.equals("Decade")) {
                    activity.putExtra("from", lastActivity);
                }
                startActivity(activity);
                finish();
            }

            /**
             * Ouverture de la base de données et sélection des fiches de la
             * catégorie donnée.
             *
             * @param category la catégorie choisie.
             * @return les fiches de la catégorie.
             */
            public List<Sheet> generateSession(Category category) {
                List<Sheet> returnSheets;
                extractorEsouvenirs.open();
                returnSheets = extractorEsouvenirs.getSheetsByCategory(category);
                extractorEsouvenirs.close();
                return returnSheets;
            }
        });
    }

    /**
     * Utiliser pour decider le type d'activité
     *
     * @param rank, le rang de la catégorie choisie
     */
    protected abstract void setSessionType(int rank);

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // Back always returns to ChoiceActivity and closes this page, whatever page opened it.
        Intent activity = new Intent(CategoryActivity.this, ChoiceActivity.class);
        startActivity(activity); // retour au menu d'activité
        finish();
    }
}
