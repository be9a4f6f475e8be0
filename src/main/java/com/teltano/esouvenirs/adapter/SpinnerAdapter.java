package com.teltano.esouvenirs.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.utils.Constants;

import java.util.List;

/**
 * Profile list of the connection dialog (WelcomeActivity): one "name firstname" entry per profile,
 * in the order of the list given (positions match the profile ids), shown in the item layout's
 * TextView in the app font; in the drop-down list the entry the spinner holds is highlighted.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Read at each drop-down bind to find the row to highlight.
     */
    private Spinner spinner;
    private Typeface font;

    public SpinnerAdapter(Context context, int resource, List<String> items, Spinner spinner) {
        super(context, resource, items);
        this.spinner = spinner;
        // The font is loaded once here and shared by every row, rather than read from the assets
        // on each bind.
        this.font = Typeface.createFromAsset(context.getAssets(), Constants.FONT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With this ArrayAdapter constructor the item layout's root must be a TextView; the cast
        // relies on it.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(font);
        // The background is set on both branches: drop-down rows are recycled, so a highlighted
        // row must be reset.
        view.setBackgroundResource(position == spinner.getSelectedItemPosition()
                ? R.color.grid_spinner_selected : R.color.grid_spinner_background);
        return view;
    }
}
