/*
 * Builds the theme screen by handing its category parent a title, a layout, and a map from each of
 * nine button view ids to a Category made from a stored theme name. onCreate fills that map and
 * passes it on, and only then calls the parent's onCreate. setSessionType later turns a chosen
 * rank into the session label kept in ChoiceActivity.typeSession.
 */
package com.teltano.esouvenirs.activities;

import android.os.Bundle;
import android.util.SparseArray;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.model.Category;

public class ThemeActivity extends CategoryActivity {

    /**
     * Display labels follow the same order as the button ids and stored names below, so index 3 is
     * the discovery and travel label, the one setSessionType reads for rank 3.
     */
    String[] categoryDisplayLabels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        categoryDisplayLabels = new String[] {
                getString(R.string.theme_perfum),
                getString(R.string.theme_food_and_gastronomy),
                getString(R.string.theme_big_event),
                getString(R.string.theme_discovery_and_travel),
                getString(R.string.theme_fine_arts),
                getString(R.string.theme_music),
                getString(R.string.theme_cinema),
                getString(R.string.theme_passions_and_hobbies),
                getString(R.string.theme_slices_of_life),
        };


        // On met à jour la dernière activité consultée :
        lastActivity = "Theme";

        int[] themeButtonId = new int[]{
                R.id.theme1_btn,
                R.id.theme2_btn,
                R.id.theme3_btn,
                R.id.theme4_btn,
                R.id.theme5_btn,
                R.id.theme6_btn,
                R.id.theme7_btn,
                R.id.theme8_btn,
                R.id.theme9_btn};

        // Get the label for each category from resources
        String[] themeNames = new String[]{
                getString(R.string.bd_theme_perfum),
                getString(R.string.bd_theme_food_and_gastronomy),
                getString(R.string.bd_theme_big_event),
                getString(R.string.bd_theme_discovery_and_travel),
                getString(R.string.bd_theme_fine_arts),
                getString(R.string.bd_theme_music),
                getString(R.string.bd_theme_cinema),
                getString(R.string.bd_theme_passions_and_hobbies),
                getString(R.string.bd_theme_slices_of_life)
        };

        // Entries are keyed by view id rather than by position. Entry i pairs themeButtonId[i]
        // with themeNames[i], for example theme3_btn with the big event name. Both arrays must
        // keep the same order, and the names array must be no longer than the ids array.
        SparseArray<Category> themes = new SparseArray<Category>();
        for (int i = 0; i < themeNames.length; i++) {
            themes.put(themeButtonId[i], new Category(themeNames[i]));
        }
        // These are stored before super.onCreate is called, so any use of them during the parent's
        // setup already finds them.
        setParamters(R.string.select_theme, R.layout.theme,themes,themeButtonId);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setSessionType(int rank) {
        // rank is used as an index into categoryDisplayLabels, so it must be between 0 and 8; a
        // raw view id would be out of range.
        ChoiceActivity.typeSession = getString(R.string.byTheme) + " (" + categoryDisplayLabels[rank] + ")";
    }
}
