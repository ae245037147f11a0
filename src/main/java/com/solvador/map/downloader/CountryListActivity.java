/*
 * Lists the map regions of one area and stacks drill-down fragments over that list for nested
 * regions. onCreate reads either a top-area id or a country id from the intent. refreshData then
 * loads rows from the local MapRegion table for the first, or from MapManager for the second.
 * pushCountry records each fragment added over the list, and back or home pops the top one and
 * refreshes whatever is visible afterwards. A storage callback, subscribed in onCreate and
 * unsubscribed in onDestroy, sends status and progress events to the top fragment, or to this list
 * when the stack is empty.
 */
package com.solvador.map.downloader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.DirectionGestureListener;
import com.solvador.map.db.entity.MapRegion;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class CountryListActivity extends BaseActivity {

    /**
     * Kept so the title can be restored once every stacked fragment has been popped.
     */
    private String areaName;
    public static String EXTRA_TOP_AREA_NAME = "top_area_name";

    public static String EXTRA_TOP_AREA_ID = "top_area_id";

    public static String EXTRA_COUNTRY_ID = "country_id";
    /**
     * Defaults to -1 when the extra is absent, so any negative value means no top area was given.
     */
    private int topId;
    private String rootId;
    /**
     * Handle returned by nativeSubscribe, and the only way to unsubscribe in onDestroy.
     */
    private int mListenerSlot;

    /**
     * Fragments shown over the list, with the visible one on top; an empty stack means the
     * activity's own list is showing, and the callbacks and back handling branch on that.
     */
    private Stack<CountryItemFragment> countries = new Stack<>();

    private CountryItemAdapter itemAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_download_list);
        setupActionBar(true);

        areaName = getIntent().getStringExtra(EXTRA_TOP_AREA_NAME);
        setTitle(areaName);

        topId = getIntent().getIntExtra(EXTRA_TOP_AREA_ID, -1);
        rootId = getIntent().getStringExtra(EXTRA_COUNTRY_ID);

        // With neither extra present the toast shows but setup continues, and refreshData then
        // matches no branch and leaves the list empty.
        if (topId < 0 && rootId == null) {
            Utils.toast(this, "param error");
        }

        initList();

        // Subscribing after initList means itemAdapter already exists when onProgress uses it.
        mListenerSlot = MapManager.nativeSubscribe(mStorageCallback);
        registerGesture(new DirectionGestureListener.RTFGestureListener(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MapManager.nativeUnsubscribe(mListenerSlot);
    }

    private void initList() {
        itemAdapter = new CountryItemAdapter(this);
        ListView listView = (ListView) findViewById(R.id.download_area_list);
        listView.setAdapter(itemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryItem item = itemAdapter.getItem(position);
                // Expandable rows open a nested level and leaf rows open the download dialog; a
                // long press opens the dialog for either kind.
                if (item.isExpandable()) {
                    CountryItemFragment.showCountry(CountryListActivity.this, item.id, item.name);
                }else{
                    MapDownloadHelper.showDownloadDialog(CountryListActivity.this, item);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MapDownloadHelper.showDownloadDialog(CountryListActivity.this, itemAdapter.getItem(position));
                return true;
            }
        });
        refreshData();
    }

    /**
     * topId wins when both extras are present. Called from initList, from back or home navigation
     * once the stack empties, and from onStatusChanged while no fragment is stacked.
     */
    void refreshData() {
        if (topId >= 0) {

            // Selects the regions whose top_area_id column equals topId, then turns each into a
            // CountryItem through its country id.
            List<MapRegion> topAreas = MapRegion.find(MapRegion.class, "top_area_id=?", String.valueOf(topId));
            ArrayList<CountryItem> items = new ArrayList<>(topAreas.size());
            for (MapRegion area : topAreas) {
                Log.e("xxxxxxxxx",area.getCountryName());

                // Regions whose country name equals either of these two strings are left out of
                // the list.
                if(!area.getCountryName().equals("台湾") && !area.getCountryName().equals("中华人民共和国")){
                    items.add(CountryItem.fill(area.getCountryId()));

                }
            }

            itemAdapter.update(items, true);
        } else if (rootId != null) {
            ArrayList<CountryItem> items = new ArrayList<>();
            // Fills items with the entries MapManager lists under rootId.
            MapManager.nativeListItems(rootId, 0.0, 0.0, false, false, items);

            for(int i  =  0; i < items.size(); i++){
                CountryItem item = items.get(i);

            }
            itemAdapter.update(items, true);
        }
    }

    void pushCountry(CountryItemFragment fragment) {
        // Pushed before the transaction so the stack top always matches the most recently added
        // fragment, which goes into R.id.container above the list.
        countries.push(fragment);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.in_from_right,R.anim.out_to_left)
                .add(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // With nothing stacked this is ordinary back navigation, plus the exit animation.
        if (countries.isEmpty()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.fab_in,R.anim.out_to_right);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.in_from_left,R.anim.out_to_right)
                    .remove(countries.pop())
                    .commit();
            // After the pop, whatever is now visible is reloaded. For example, with fragments A
            // and B stacked, back removes B and calls A.refreshData(); if that empties the stack,
            // the title is reset and this list reloads.
            if (countries.isEmpty()) {
                setTitle(areaName);
                refreshData();
            } else {
                countries.peek().refreshData();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onHomeAsBack() {
        if (countries.isEmpty()) {
            return super.onHomeAsBack();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .remove(countries.pop())
                    .commit();
            if (countries.isEmpty()) {
                setTitle(areaName);
                refreshData();
            } else {
                countries.peek().refreshData();
            }
        }
        return true;
    }

    private final MapManager.StorageCallback mStorageCallback = new MapManager.StorageCallback() {
        @Override
        public void onStatusChanged(List<MapManager.StorageCallbackData> data) {
            // At most one error dialog per batch: the first leaf entry with the error status wins,
            // and the loop stops there.
            for (MapManager.StorageCallbackData item : data) {
                // status 3: download error
                if (item.isLeafNode && item.newStatus == 3) {
                    MapDownloadHelper.showError(CountryListActivity.this, item, null);
                    break;
                }
            }

            // The whole visible level is reloaded after every status batch, whether or not an
            // error was found.
            if (countries.isEmpty()) {
                CountryListActivity.this.refreshData();
            } else {
                countries.peek().refreshData();
            }
        }

        @Override
        public void onProgress(String countryId, long localSize, long remoteSize) {
            // Progress refreshes only the row with this id, on the visible level, instead of
            // reloading the list.
            if (countries.isEmpty()) {
                itemAdapter.updateItem(countryId);
            } else {
                countries.peek().updateItem(countryId);
            }
        }
    };

}
