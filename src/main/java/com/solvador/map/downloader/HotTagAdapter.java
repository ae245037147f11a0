/*
 * Binds each CountryItem in the list to one cell by writing its name into item_hot_tag_name. Cells
 * are inflated from item_hot_tag and then reused when the list hands back an earlier view.
 */
package com.solvador.map.downloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.ralvalor.lib.maps.downloader.CountryItem;

import java.util.ArrayList;

/**
 * The grid of hot countries above the region list of AllMapFragment, one name per cell.
 */
public class HotTagAdapter extends BaseListAdapter<CountryItem> {

    public HotTagAdapter(Context context, ArrayList<CountryItem> countryItems) {
        super(context, countryItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when no view is passed in for reuse. Passing false for
        // attachToRoot leaves adding the cell to the parent, which still lends its layout params.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_tag, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.item_hot_tag_name);
        name.setText(getItem(position).name);
        return convertView;
    }
}
