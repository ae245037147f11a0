/*
 * Shows the MapRegion rows stored under one top area id and deletes the checked ones from the
 * menu. The id arrives through the arguments set by preview, so it survives recreation.
 * onViewCreated wires the PreviewAdapter and loads the rows, and every refresh clears the checks
 * before reloading.
 */
package com.solvador.map.downloader.classification;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solvador.map.R;
import com.solvador.map.db.entity.MapRegion;
import com.ralvalor.lib.maps.base.BaseFragment;
import com.orm.SugarTransactionHelper;

import java.util.List;

public class RegionPreviewFragment extends BaseFragment {
    private PreviewAdapter previewAdapter;
    private int regionId;

    /**
     * Builds an instance whose top area id travels in its arguments; without them regionId stays
     * 0.
     */
    public static RegionPreviewFragment preview(int id) {
        RegionPreviewFragment fragment = new RegionPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("region_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            regionId = args.getInt("region_id");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_country_choose_preivew, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.country_chooser_list);
        previewAdapter = new PreviewAdapter(getActivity());
        refreshData();
        listView.setAdapter(previewAdapter);
    }

    void refreshData() {
        // Checks are cleared first, since they point to rows about to be replaced or just deleted.
        previewAdapter.clearSelected();
        // Only rows whose top_area_id equals this fragment's id, passed as a string argument.
        List<MapRegion> regions = MapRegion.find(MapRegion.class, "top_area_id=?", String.valueOf(regionId));
        previewAdapter.update(regions,true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_country_choose_remove) {
            SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
                @Override
                public void manipulateInTransaction() {
                    // All deletes run in one transaction; the list is then reloaded, which also
                    // clears the checks.
                    List<MapRegion> selected = previewAdapter.getSelectedRegion();
                    for (MapRegion region : selected) {
                        region.delete();
                    }
                }
            });
            refreshData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds to the items already in the menu without clearing them.
        inflater.inflate(R.menu.menu_country_choose_preview,menu);
    }
}
