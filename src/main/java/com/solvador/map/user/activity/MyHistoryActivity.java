/*
 * Shows the user's workout records as a paged list with pull-to-refresh, using a presenter that
 * reports back through the HistoryView callbacks. Startup binds the views, builds the presenter,
 * registers for sync broadcasts, then triggers a refresh of page 1, and starts a workout sync when
 * on Wi-Fi. A pull-down resets page to 1, and scrolling to the bottom asks for the next page. Both
 * requests end in refreshWorkouts, which replaces or appends the list. The fields page, isLoading
 * and loadMore are shared by the refresh handler, the scroll listener, the sync receiver and
 * refreshWorkouts.
 */
package com.solvador.map.user.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.DirectionGestureListener;
import com.solvador.map.sync.SyncService;
import com.solvador.map.user.adapter.MyHistoryAdapter;
import com.solvador.map.user.presenter.HistoryPresenter;
import com.solvador.map.user.presenter.HistoryPresenterImpl;
import com.solvador.map.user.view.HistoryView;
import com.solvador.map.util.statistics.Statistics;
import com.ralvalor.lib.util.ConnectionState;
import com.ralvalor.lib.util.Utils;

import im.xingzhe.record.db.entity.Workout;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;

/**
 * 我的骑行记录，外界人口
 */
public class MyHistoryActivity extends BaseActivity implements HistoryView {

    /**
     * Built with this activity as its view, so each load it makes returns through refreshWorkouts.
     */
    private HistoryPresenter historyPresenter;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private MyHistoryAdapter mAdapter;

    @InjectView(R.id.nav_list_none)
    TextView navNone;
    @InjectView(R.id.refreshView)
    PtrFrameLayout refreshView;

    /**
     * PAGE_SIZE is also the test for more data: only a full page allows another load-more.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Page numbers start at 1, and page 1 always means "replace the list".
     */
    private int page = 1;
    private static final int REQUEST_LOGIN = 1;

    /**
     * Created while the activity is constructed, so refreshComplete posts its work to that
     * thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_history);
        // Must run after setContentView and before initView, because initView configures the
        // injected refreshView.
        ButterKnife.inject(this);
        historyPresenter = new HistoryPresenterImpl(this);
        initView();
        IntentFilter filter = new IntentFilter(SyncService.ACTION_SYNC_UPDATE);
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(mReceiver, filter);
        // Comes after initView because autoRefresh needs refreshView already set up.
        initData();

        registerGesture(new DirectionGestureListener.RTFGestureListener(this));
    }

    private void initData() {
        autoRefresh();
        if (ConnectionState.isWifiConnected()) {
            // Syncs automatically only on Wi-Fi, while the local list is refreshed in every case.
            SyncService.startSyncTask(this, SyncService.TASK_SYNC_WORKOUT);
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fab_in, R.anim.out_to_right);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nav_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsume = true;

        if(item.getItemId() == R.id.nav_history_sync) {
            if (App.get().isLogin()) {
                SyncService.startSyncTask(this, SyncService.TASK_SYNC_WORKOUT, false);
                // Refreshes page 1 right away; when the sync finishes, its broadcast reloads the
                // list again.
                autoRefresh();
                Utils.toast(this, R.string.syncing);
            } else {
                App.get().showMessage(getString(R.string.toast_message_hint_login));
                Intent loginIntent = new Intent(this.getApplicationContext(), LoginActivity.class);
                // The result comes back in onActivityResult under REQUEST_LOGIN.
                startActivityForResult(loginIntent, REQUEST_LOGIN);
                overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.fab_out);
            }

            // Logged whether or not the user was logged in.
            Statistics.onEvent(Statistics.EventNavHistory_Sync);
        } else {
            isConsume = super.onOptionsItemSelected(item);
        }

        return isConsume;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login does nothing; only a successful one reruns the initial load and sync.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_LOGIN) {//登陆成功
                initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    public void initView() {
        setupActionBar(true);
        setTitle(R.string.navigation_record);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new MyHistoryAdapter(mRecyclerView);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new MyHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Workout workout = mAdapter.getItem(position);
                Intent intent = new Intent(MyHistoryActivity.this, MapActivity.class);
                // This compiles only if Workout is Serializable or Parcelable.
                intent.putExtra(MapActivity.EXTRA_SHOW_NAVIGATION_HISTORY, workout);
                startActivity(intent);
            }
        });
        // This listener drives the load-more paging.
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        PtrClassicDefaultHeader header = new PtrClassicDefaultHeader(this);
        refreshView.setHeaderView(header);
        // The header is added both as the view and as a UI handler, so it reacts to pull states.
        refreshView.addPtrUIHandler(header);
        refreshView.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                page = 1;
                historyPresenter.loadHistoryList(page, PAGE_SIZE);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the RecyclerView rather than the given content, so a pull only starts a
                // refresh when the list is scrolled to its top.
                return super.checkCanDoRefresh(frame, mRecyclerView, header);
            }

        });
    }

    /**
     * 底部下拉加载的功能
     */
    boolean isLoading;
    /**
     * isLoading blocks duplicate load-more requests until a page arrives; loadMore turns false
     * after a short page.
     */
    boolean loadMore = true;

    private RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // Refreshed on every scroll, so the idle check below uses the last position seen.
        private int lastVisibleItem;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // With 10 items and position 9 visible, 9 + 1 == 10, so reaching the last row while
            // idle requests the next page.
            if (!isLoading && loadMore && newState == RecyclerView.SCROLL_STATE_IDLE
                    && lastVisibleItem + 1 == mAdapter.getItemCount()) {
                // Increment the page before requesting it. For example, after page 1 this asks for
                // page 2 with 10 items. The load may answer at once, so it is marked pending first.
                isLoading = true;
                historyPresenter.loadHistoryList(++page, PAGE_SIZE);
            }
        }
    };

    private void autoRefresh() {
        if (refreshView != null) {
            // The refresh starts 100 ms after posting. PtrFrameLayout.autoRefresh ends in
            // onRefreshBegin, which loads page 1.
            refreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshView.autoRefresh();
                }
            }, 100);
        }
    }

    private void refreshComplete() {
        // Posting lets this be called from any thread while refreshComplete runs on the handler's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (refreshView != null)
                    refreshView.refreshComplete();
            }
        });
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SyncService.ACTION_SYNC_UPDATE.equals(action)) {
                // If the user has paged beyond page 1, the list is left as it is and only the
                // toast appears.
                if (page == 1) {
                    historyPresenter.loadHistoryList(page, PAGE_SIZE);
                }
                Utils.toast(App.get(), R.string.sync_complete);
            }
        }
    };

    @Override
    public void showProgress() {

    }

    @Override
    public void refreshWorkouts(List<Workout> workouts) {
        // An empty first page shows the placeholder and hides the whole pull-to-refresh container.
        boolean noRecords = page == 1 && workouts.isEmpty();
        navNone.setVisibility(noRecords ? View.VISIBLE : View.GONE);
        refreshView.setVisibility(noRecords ? View.GONE : View.VISIBLE);
        // Page 1 (a refresh or a sync-update reload) replaces the list; later pages append.
        mAdapter.setData(workouts, page == 1);
        refreshComplete();
        // For example, 10 workouts allow another page, but 7 stop further load-more requests.
        loadMore = workouts.size() == PAGE_SIZE;
        // Cleared last, so a new load-more cannot start before this page has been applied.
        isLoading = false;
    }

    @Override
    public void refreshSingleWorkout(Workout workout) {

    }

    @Override
    public boolean onHomeAsBack() {
        // Logs the cancel event before the usual home-as-back handling.
        Statistics.onEvent(Statistics.EventNavHistory_Cancel);
        return super.onHomeAsBack();
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showLoadFailMsg() {

    }
}
