/*
 * Lists stored MapRegion rows by country name, each with a checkbox, and keeps the checked rows in
 * a list that RegionPreviewFragment reads to delete them. Binding works as in ChooseAdapter: one
 * shared listener reads the row position from the checkbox tag, and each bind restores the check
 * from the selection list.
 */
package com.solvador.map.downloader.classification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.db.entity.MapRegion;

import java.util.LinkedList;
import java.util.List;

public class PreviewAdapter extends BaseListAdapter<MapRegion> {

    public PreviewAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Reuses the country chooser row layout.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_country_chooser,parent,false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_country_choose_name);
            holder.chooser = (CheckBox) convertView.findViewById(R.id.item_country_choose_checkBox);

            holder.chooser.setOnCheckedChangeListener(chooserListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MapRegion item = getItem(position);
        holder.name.setText(item.getCountryName());
        // Set before setChecked, which fires the listener that reads this position.
        holder.chooser.setTag(position);
        holder.chooser.setChecked(selectedRegion.contains(item));
        return convertView;
    }

    private CompoundButton.OnCheckedChangeListener chooserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = (int) buttonView.getTag();
            MapRegion item = getItem(pos);
            if (isChecked) {
                // Rebinding a checked item in getView fires this too, so it is added only once.
                if (!selectedRegion.contains(item)) {
                    selectedRegion.add(item);
                }
            } else {
                selectedRegion.remove(item);
            }
        }
    };

    /**
     * Tested with contains and remove, so it relies on how MapRegion defines equality.
     */
    private LinkedList<MapRegion> selectedRegion = new LinkedList<>();

    /**
     * Returns the live list, so later unchecks and clearSelected show up in what the caller holds.
     */
    public List<MapRegion> getSelectedRegion(){
        return selectedRegion;
    }

    public void clearSelected(){
        selectedRegion.clear();
    }

    class ViewHolder {
        TextView name;
        CheckBox chooser;
    }
}
