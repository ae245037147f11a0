/*
 * Lets the user assign countries to a top area and stores each pair as a MapRegion row.
 * refreshData asks MapManager for the items under the root id and drops every one whose id already
 * has a row. It then clears the checks and hands the rest to the ChooseAdapter. Checked countries
 * become rows for the area picked in a dialog and are saved in one transaction, after which the
 * list is rebuilt so they vanish. The menu can also rebuild the list, open the hosting activity's
 * preview of one area, or write all rows to a file that importFromFile reads back as inserts.
 */
package com.solvador.map.downloader.classification;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.db.entity.MapRegion;
import com.ralvalor.lib.util.Utils;
import com.ralvalor.lib.maps.base.BaseFragment;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.orm.SugarRecord;
import com.orm.SugarTransactionHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ClassificationFragment extends BaseFragment {
    private static final String TAG = "ClassificationFragment";
    /**
     * Created in onViewCreated; refreshData and the menu actions use it, so they need the view to
     * exist first.
     */
    ChooseAdapter chooseAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's menu callbacks are not called.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_classification, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) view.findViewById(R.id.country_chooser_list);
        chooseAdapter = new ChooseAdapter(getActivity());
        listView.setAdapter(chooseAdapter);
        refreshData();
    }


    private void refreshData() {
        String rootId = CountryItem.getRootId();
        List<CountryItem> list = new LinkedList<>();
        MapManager.nativeListItems(rootId, 0.0, 0.0, false, false, list);

        // Only list countries that are not yet assigned to a region
        List<MapRegion> finishedCountries = MapRegion.listAll(MapRegion.class);
        List<CountryItem> filterList = new LinkedList<CountryItem>();
        // For each listed item, scan the stored rows for its id. A matched row is removed, so
        // later scans are shorter and it matches at most one item. Example: listed A, B, C with a
        // stored row for B gives A and C.
        for (int i = 0; i < list.size(); i++) {
            int j = -1;
            boolean has = false;
            while (++j < finishedCountries.size()) {
                if (list.get(i).id.equals(finishedCountries.get(j).getCountryId())) {
                    has = true;
                    break;
                }
            }
            if (has) {
                finishedCountries.remove(j);
            } else {
                filterList.add(list.get(i));
            }
        }
        // Checks are cleared before the new data, since selected items may no longer be listed.
        chooseAdapter.clearSelected();
        chooseAdapter.update(filterList, true);
    }

    private void classificationCountry(final int regionIndex) {
        // The adapter's live selection list; it is only read here and is cleared later by
        // refreshData.
        List<CountryItem> list = chooseAdapter.getSelectedCountry();
        final ArrayList<MapRegion> regions = new ArrayList<>(list.size());
        for (CountryItem item : list) {
            MapRegion region = new MapRegion();
            region.setTopAreaId(regionIndex);
            // regionIndex is the clicked dialog row, which indexes TopArea_ZH; the same index
            // picks the TopArea entry and is stored as the area id.
            region.setTopArea(MapRegion.TopArea[regionIndex]);
            region.setTopArea_ZH(MapRegion.TopArea_ZH[regionIndex]);
            region.setCountryId(item.id);
            region.setCountryName(item.name);
            regions.add(region);
        }
        // The rows are built first, then all saved in one transaction.
        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                for (MapRegion region : regions) {
                    region.save();
                }
            }
        });
        // Rebuilding drops the countries just saved and clears the checks.
        refreshData();
    }

    private void showRegionDialog(final int to) {
        // Dialog rows are TopArea_ZH in array order, so the clicked position is the index that
        // both actions use.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, MapRegion.TopArea_ZH);
        new AlertDialog.Builder(getActivity()).setTitle("Choose Country's Belong").setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // to selects the action: 0 saves the checked countries under the area, 1 opens the
                // hosting activity's preview of it.
                if (to == 0){
                    classificationCountry(which);
                }else if (to == 1){
                    ((CountryChooser)getActivity()).preview(which);
                }
            }
        }).create().show();
    }


    private void exportToFile() {
        // All rows, with no filter, ordered by top_area_id.
        List<MapRegion> regions = MapRegion.find(MapRegion.class, null, null, null, "top_area_id", null);
        String dir = App.getDataStoragePath();
        // The file name is appended directly to the path, so the path must end with a
        // separator; false overwrites any earlier file. The writer is closed on failure too.
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(dir + "region.config"), false))) {
            for (MapRegion region : regions) {
                // One row per line, as produced by MapRegion.toString.
                writer.write(region.toString() + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Utils.toast(getActivity(), R.string.nav_end_save_failed);
        }
    }
    private void importFromFile(){
        String dir = App.getDataStoragePath();
        BufferedReader reader ;
        try {
            reader = new BufferedReader(new FileReader(dir + "region.config"));
            String line ;
            while ((line=reader.readLine())!=null){
                // Each line holds the comma separated column values, bound as query arguments
                String[] values = line.split(",", -1);
                // Five placeholders in this column order, so each line must split into exactly
                // five values in the same order. The -1 limit keeps trailing empty fields, so they
                // still count.
                String sql = "insert into map_region(top_area_id,top_area,top_areazh,country_id, country_name) values(?,?,?,?,?);";
                Log.i(TAG, "importFromFile: "+line) ;
                SugarRecord.executeQuery(sql, values);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even if reading failed, so rows inserted before a failure still drop out of the
        // list.
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.menu_country_choose_ok:
                showRegionDialog(0);
                break;
            case R.id.menu_country_choose_refresh:
                refreshData();
                break;
            case R.id.menu_country_choose_preview:
                showRegionDialog(1);
                break;
            case R.id.menu_country_choose_export:
                exportToFile();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu before adding this screen's own.
        menu.clear();
        inflater.inflate(R.menu.menu_country_chooser,menu);
    }
}
