package com.brimevel.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Adapter of a spinner of strings. The item layout is given by the caller and has a TextView as
 * its root; it serves both the closed spinner and the drop-down list, where the row currently
 * chosen in the spinner is shown in bold.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Read at each drop-down bind to find the row to show in bold.
     */
    private final Spinner spinner;

    public SpinnerAdapter(Context context, int layoutRes, String[] items, Spinner spinner) {
        super(context, layoutRes, items);
        this.spinner = spinner;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // super reuses convertView when it can and sets the row's text.
        View view = super.getDropDownView(position, convertView, parent);
        // The typeface is set on every row, normal included: rows are recycled, so a row once bold
        // must be reset.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(null, position == spinner.getSelectedItemPosition() ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
