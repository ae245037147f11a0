package com.solvador.map.downloader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvador.map.R;
import com.ralvalor.lib.maps.base.BaseFragment;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;

/**
 * One level of the region list of CountryListActivity: the children of a country or region,
 * stacked over the list below it. An expandable child opens the next level; any other child opens
 * the download dialog.
 */
public class CountryItemFragment extends BaseFragment {

    private static final String ARG_ID = "country_id";
    private static final String ARG_NAME = "country_name";

    private String countryId;
    private String countryName;
    private CountryItemAdapter itemAdapter;

    /**
     * Stacks the list of the children of id over the activity's list, titled name.
     */
    static void showCountry(CountryListActivity activity, String id, String name) {
        CountryItemFragment fragment = new CountryItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        activity.pushCountry(fragment);
        activity.setTitle(name);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        countryId = getArguments().getString(ARG_ID);
        countryName = getArguments().getString(ARG_NAME);
        View view = inflater.inflate(R.layout.fragment_country_item, container, false);
        ListView listView = (ListView) view.findViewById(R.id.country_item_list);
        itemAdapter = new CountryItemAdapter(getActivity());
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryItem item = itemAdapter.getItem(position);
                if (item.isExpandable()) {
                    showCountry((CountryListActivity) getActivity(), item.id, item.name);
                } else {
                    MapDownloadHelper.showDownloadDialog(getActivity(), item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MapDownloadHelper.showDownloadDialog(getActivity(), itemAdapter.getItem(position));
                return true;
            }
        });
        refreshData();
        return view;
    }

    /**
     * Lists the children again, and titles the activity with this level again (it is on top).
     */
    void refreshData() {
        // The activity may report a change before this level has its view.
        if (itemAdapter == null) {
            return;
        }
        ArrayList<CountryItem> items = new ArrayList<>();
        MapManager.nativeListItems(countryId, 0.0, 0.0, false, false, items);
        itemAdapter.update(items, true);
        getActivity().setTitle(countryName);
    }

    void updateItem(String countryId) {
        if (itemAdapter != null) {
            itemAdapter.updateItem(countryId);
        }
    }
}
