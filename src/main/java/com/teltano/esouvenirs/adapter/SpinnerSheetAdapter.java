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
 * Styled spinner of the sheet filter (SheetActivity) and of the birth date (WelcomeActivity):
 * each entry is the item layout's TextView in the app font; in the drop-down list the entry the
 * spinner holds is highlighted. Entries keep the order and text of the list given.
 */
public class SpinnerSheetAdapter extends ArrayAdapter<String> {

    private Spinner spinner;
    private Typeface font;

    public SpinnerSheetAdapter(Context context, int resource, List<String> items, Spinner spinner) {
        super(context, resource, items);
        this.spinner = spinner;
        this.font = Typeface.createFromAsset(context.getAssets(), Constants.FONT);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(font);
        view.setBackgroundResource(position == spinner.getSelectedItemPosition()
                ? R.color.grid_spinner_selected : R.color.grid_spinner_background);
        return view;
    }
}
