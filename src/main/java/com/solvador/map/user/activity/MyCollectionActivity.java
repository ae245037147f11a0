/*
 * Screen listing the user's saved collection items, with pull-to-refresh, an empty-state layout
 * and an add button. A pull starts the collection sync service task and reloads the local list
 * through the presenter. The presenter then calls addCollection and hideProgress. A broadcast from
 * the sync service reloads the list again once sync updates arrive. Tapping an item either returns
 * it as a result to the caller or opens it on the map, depending on an intent flag.
 */
package com.solvador.map.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.DirectionGestureListener;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.sync.SyncService;
import com.solvador.map.user.adapter.MyCollectionAdapter;
import com.solvador.map.user.presenter.MyCollectionPresenterImpl;
import com.solvador.map.user.view.MyCollectionView;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.widget.PtrStyleHeader;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MyCollectionActivity extends BaseActivity implements MyCollectionView {

    public static final int REQUEST_CODE_COLLECTION = 100;
    /**
     * Boolean intent extra; when true, tapping an item returns it to the caller with setResult
     * instead of opening the map.
     */
    public static final String FRAGMENT_TO_COLLECTION = "fragmentToCollection";

    private ListView listView;
    private MyCollectionAdapter adapter;

    @InjectView(R.id.refreshView)
    PtrFrameLayout refreshView;
    /**
     * Created with the activity, so it posts to the main thread; refreshComplete uses it to end
     * the refresh animation.
     */
    private Handler handler = new Handler();

    private MyCollectionPresenterImpl collectionPresenter;

    // 无收藏的布局
    @InjectView(R.id.emptyCollectionLayout)
    LinearLayout noCollectionLayout;

    @InjectView(R.id.collectionLayout)
    LinearLayout collectionLayout;

    /**
     * Replaced wholesale by addCollection; click positions index into it, so it must match what
     * the adapter shows.
     */
    private List<MyCollectionObject> collectionObjectList;

    private boolean fromFragment = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection);
        // Must follow setContentView so the ids resolve, and must precede initView, which uses
        // refreshView.
        ButterKnife.inject(this);
        IntentFilter filter = new IntentFilter(SyncService.ACTION_SYNC_UPDATE_COLLECTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, filter);
        initView();
        // Runs after initView so the refresh handler is already set when the pull fires.
        autoRefresh();
        registerGesture(new DirectionGestureListener.RTFGestureListener(this));
    }

    public void initView() {
        setupActionBar(true);
        setTitle(getString(R.string.my_collection));
        collectionPresenter = new MyCollectionPresenterImpl(this);
        fromFragment = getIntent().getBooleanExtra(FRAGMENT_TO_COLLECTION, false);
        collectionObjectList = new ArrayList<>();

        final PtrStyleHeader header = new PtrStyleHeader(this);
        header.setMsgStrings(0, R.string.history_list_down_to_sync, R.string.history_list_release_to_sync, R.string.history_list_syncing, R.string.sync_complete);
        refreshView.setHeaderView(header);
        refreshView.addPtrUIHandler(header);
        refreshView.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // Starts the background sync and shows local data at once; the sync broadcast
                // later triggers another load.
                SyncService.startSyncTask(MyCollectionActivity.this, SyncService.TASK_SYNC_COLLECTION);
                collectionPresenter.loadCollection();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {

                // Passes listView instead of content, so whether a pull may start is judged by the
                // list's scroll position.
                return super.checkCanDoRefresh(frame, listView, header);
            }
        });

        adapter = new MyCollectionAdapter(this);
        adapter.setCollectionItemClickListener(new MyCollectionAdapter.OnCollectionItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is used as an index into collectionObjectList. It must stay the same list
                // the adapter shows.
                MyCollectionObject collectionObject = collectionObjectList.get(position);
                // When called for a result, the item goes back as a MapObject under "map_object"
                // with its position under "point", and this screen closes.
                if(fromFragment){
                    MapObject mapObject = new MapObject(0, collectionObject.getTitle(), collectionObject.getSubtitle(), "", DensityUtil.stringToDouble(collectionObject.getLatitude()), DensityUtil.stringToDouble(collectionObject.getLongitude()), "");
                    Intent intent = new Intent();
                    intent.putExtra("map_object", mapObject);
                    intent.putExtra("point",position);
                    setResult(RESULT_OK,intent);
                    finish();
                    overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
                }else {
                    // Otherwise MapActivity is opened to show the item, with its position passed
                    // along.
                    MapObject mapObject = new MapObject(2, collectionObject.getTitle(), collectionObject.getSubtitle(), "", DensityUtil.stringToDouble(collectionObject.getLatitude()), DensityUtil.stringToDouble(collectionObject.getLongitude()), "");
                    Intent collectionMapIntent = new Intent(MyCollectionActivity.this,MapActivity.class);
                    collectionMapIntent.putExtra(MapActivity.EXTRA_SHOW_COLLECTION,mapObject);
                    collectionMapIntent.putExtra(MapActivity.EXTRA_COLLECTION_POINT,position);
                    startActivity(collectionMapIntent);
                    overridePendingTransition(R.anim.out_to_left,R.anim.in_from_right);
                }
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_collection_add_button, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.collectionAddBtn:
                Intent intent =new Intent(this,MapActivity.class);
                intent.putExtra(MapActivity.EXTRA_ADD_COLLECTION,0);
                // A static listener is set on the search fragment before the map opens; when it
                // fires, it relaunches MyInformationActivity with this screen on top of it.
                POISearchFragment.setListener(new DensityUtil.BackProgressListener() {
                    @Override
                    public void onBackProgress() {
                        Intent informationIntent = new Intent(App.get(), MyInformationActivity.class);
                        Intent collectionIntent = new Intent(App.get(), MyCollectionActivity.class);
                        Intent[] intents = {informationIntent, collectionIntent};
                        startActivities(intents);
                    }
                });
                startActivity(intent);
                overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
                Statistics.onEvent(Statistics.EventCollect_Add);
                break;
        }
        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits actions to this one; the check keeps the reload tied to
            // it.
            if (SyncService.ACTION_SYNC_UPDATE_COLLECTION.equals(intent.getAction())) {
                collectionPresenter.loadCollection();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the receiver would outlive the activity and keep calling the presenter.
        unregisterReceiver(mReceiver);
    }

    private void autoRefresh() {

        if (refreshView != null) {

            // Deferred by 100 ms through the view's queue rather than started directly inside
            // onCreate.
            refreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView.autoRefresh();
                }
            }, 100);
        }
    }

    private void refreshComplete() {

        // The adapter is reset right away, while refreshComplete is posted to the handler and
        // skipped if the view is gone.
        adapter.setLoadingMoreFinished();
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (refreshView != null) {
                    refreshView.refreshComplete();
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fab_in,R.anim.out_to_right);
    }

    @Override
    public boolean onHomeAsBack() {
        // The cancel event is recorded before the default home handling runs.
        Statistics.onEvent(Statistics.EventCollect_Cancel);
        return super.onHomeAsBack();
    }

    @Override
    public void addCollection(List<MyCollectionObject> list) {
        collectionObjectList.clear();
        // The field now refers to the presenter's list itself, so later clicks index into that
        // same list.
        collectionObjectList = list;
        // For an empty list only visibility changes; the adapter keeps its previous data, hidden
        // behind the empty layout.
        if(collectionObjectList.size()>0){
            noCollectionLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.setData(collectionObjectList);
        }else {
            listView.setVisibility(View.GONE);
            noCollectionLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        // The presenter signals the end of loading here, which closes the pull-to-refresh header.
        refreshComplete();
    }
}
