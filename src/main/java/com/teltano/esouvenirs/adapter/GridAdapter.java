package com.teltano.esouvenirs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltano.esouvenirs.R;
import com.teltano.esouvenirs.model.Sheet;
import com.teltano.esouvenirs.utils.EsouvenirsTools;

import java.util.List;

/**
 * Cells of the sheet grid (SheetActivity): the thumbnail of each sheet, its name, and the check
 * icon shown while the sheet is selected.
 */
public class GridAdapter extends BaseAdapter {

    /**
     * The list given is kept, not copied: changes to it appear after notifyDataSetChanged.
     */
    private List<Sheet> sheets;
    private Context context;

    public GridAdapter(List<Sheet> sheets, Context context) {
        this.sheets = sheets;
        this.context = context;
    }

    @Override
    public int getCount() {
        return sheets.size();
    }

    /**
     * The grid's getItemAtPosition gives the Sheet itself.
     */
    @Override
    public Object getItem(int position) {
        return sheets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list or the filter changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        if (cell == null) {
            // Inflated with the grid's own context (the activity): the image loader reads the
            // screen size through it.
            cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_sheet, parent, false);
        }
        // Every field of the cell is set below on each bind, because a recycled cell still shows
        // its previous sheet.
        Sheet sheet = sheets.get(position);

        ImageView thumbnail = (ImageView) cell.findViewById(R.id.grid_item_thumbnail);
        // Loaded on every bind: a recycled cell would otherwise keep the thumbnail of another
        // sheet.
        EsouvenirsTools.loadImageSource(sheet.getResourceNameTh(), thumbnail, context);

        ((TextView) cell.findViewById(R.id.grid_item_name)).setText(sheet.getName());

        // Set on every bind: cells are recycled, and the selection lives in the Sheet, so it
        // survives a change of filter.
        cell.findViewById(R.id.icon_check).setVisibility(sheet.isSelected() ? View.VISIBLE : View.GONE);

        return cell;
    }
}
