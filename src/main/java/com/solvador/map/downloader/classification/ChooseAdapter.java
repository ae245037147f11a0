/*
 * Shows countries as rows of a name and a checkbox, and keeps the checked ones in a list that
 * lives as long as the adapter. One listener serves every row's checkbox. Each bind stores the row
 * position in the checkbox tag so the listener can find the item. Each bind also restores the
 * check from the selection list, so recycled rows do not carry another row's state.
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
import com.ralvalor.lib.maps.downloader.CountryItem;

import java.util.LinkedList;
import java.util.List;

public class ChooseAdapter extends BaseListAdapter<CountryItem> {
    public ChooseAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_country_chooser,parent,false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.item_country_choose_name);
            holder.chooser = (CheckBox) convertView.findViewById(R.id.item_country_choose_checkBox);

            // Set only when a row is first inflated, since recycled rows keep their listener.
            holder.chooser.setOnCheckedChangeListener(chooserListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CountryItem item = getItem(position);
        holder.name.setText(item.name);
        // The tag must be set before setChecked below: setChecked fires the listener, which reads
        // this tag, so a stale position would add or remove the wrong country.
        holder.chooser.setTag(position);
        holder.chooser.setChecked(selectedCountry.contains(item));
        return convertView;
    }

    private CompoundButton.OnCheckedChangeListener chooserListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int pos = (int) buttonView.getTag();
            CountryItem item = getItem(pos);
            if (isChecked) {
                // Rebinding a checked item in getView fires this too, so it is added only once.
                if (!selectedCountry.contains(item)) {
                    selectedCountry.add(item);
                }
            } else {
                selectedCountry.remove(item);
            }
        }
    };

    /**
     * Membership is tested with contains and remove, so it depends on how CountryItem defines
     * equality.
     */
    private LinkedList<CountryItem> selectedCountry = new LinkedList<>();

    /**
     * Returns the live list, so later checks, unchecks and clearSelected show up in what the caller
     * holds.
     */
    public List<CountryItem> getSelectedCountry(){
        return selectedCountry;
    }

    public void clearSelected(){
        selectedCountry.clear();
    }

    class ViewHolder {
        TextView name;
        CheckBox chooser;
    }
}
