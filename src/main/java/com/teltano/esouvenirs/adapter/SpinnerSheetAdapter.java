package com.teltano.esouvenirs.adapter;

import android.content.Context;
import android.widget.Spinner;

import java.util.List;

/**
 * Styled spinner of the sheet filter (SheetActivity) and of the birth date (WelcomeActivity),
 * styled as the profile spinner: entries keep the order and text of the list given.
 */
public class SpinnerSheetAdapter extends SpinnerAdapter {

    /**
     * Adds nothing: same font, highlight and item order as SpinnerAdapter.
     */
    public SpinnerSheetAdapter(Context context, int resource, List<String> items, Spinner spinner) {
        super(context, resource, items, spinner);
    }
}
