/*
 * Hosts the map view, its widgets and a stack of coverage fragments kept in mCoverages; the top
 * entry answers back presses and decides whether tapped map objects count. onCreate registers the
 * engine, location and mode listeners, and onDestroy removes them. Their callbacks post messages
 * to MsgHandler, which hands each one to every registered MessageListener. Intent extras that ask
 * to show a collection, search for one or show a navigation result are handled after the first
 * layout or on each new intent. During navigation the screen binds RemoteWorkoutService and passes
 * it every location fix, and it keeps at most one progress dialog.
 */
package com.solvador.map;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.AnimRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.base.BaseUIHandler;
import com.solvador.map.base.MessageListener;
import com.solvador.map.db.entity.User;
import com.solvador.map.main.MainFragment;
import com.solvador.map.routing.NavResultFragment;
import com.solvador.map.routing.RoutingControllerImpl;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.widget.LocationButton;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.LocationState;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.location.LocationHelper;

import im.xingzhe.record.RemoteWorkoutService;
import im.xingzhe.record.db.entity.Workout;

import java.util.ArrayList;
import java.util.List;

/**
 * The map screen: a map area with its widgets (my-position button) under a stack of map
 * coverages, MainFragment at the bottom. Engine callbacks (tapped map objects, location and
 * compass) and map taps reach the coverages as messages of the shared handler.
 */
public class MapActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read by handleIntent: a MapObject, its int point index (default 0), a key
     * checked only for presence, and a Workout.
     */
    public static final String EXTRA_SHOW_COLLECTION = "show_collection_task";
    public static final String EXTRA_COLLECTION_POINT = "point";
    public static final String EXTRA_ADD_COLLECTION = "add_collection_task";
    public static final String EXTRA_SHOW_NAVIGATION_HISTORY = "show_navigation_history";

    /**
     * 地图任务, 地图就绪后执行
     */
    public interface MapTask {
        void run();
    }

    /**
     * Coverages bottom to top; the first is MainFragment.
     */
    private final List<BaseMapCoverage> mCoverages = new ArrayList<>();
    /**
     * Every message of mMsgHandler goes to each listener here, without duplicates and in the order
     * they registered.
     */
    private final List<MessageListener> mMessageListeners = new ArrayList<>();
    /**
     * onDestroy drops its pending messages, so no listener gets one after the screen is gone.
     */
    private final MsgHandler mMsgHandler = new MsgHandler(this);
    private View mMapView;
    private ViewGroup mMapWidget;
    private LocationButton mLocationButton;
    private AlertDialog mProgressDialog;
    /**
     * True while a tapped map object is shown; the next map tap then only dismisses it.
     */
    private boolean mObjectActive;
    /**
     * Non-null only between onServiceConnected and the end of recording; while it is null,
     * location fixes are not recorded.
     */
    private RemoteWorkoutService mRecordService;

    private static class MsgHandler extends BaseUIHandler<MapActivity> {
        MsgHandler(MapActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg, MapActivity activity) {
            // A copy, since listeners may unregister while handling the message.
            for (MessageListener listener : new ArrayList<>(activity.mMessageListeners)) {
                listener.onHandlerMsg(msg, activity);
            }
        }
    }

    private final Framework.MapObjectListener mMapObjectListener = new Framework.MapObjectListener() {
        @Override
        public void onMapObjectActivated(MapObject object) {
            // When the top coverage refuses taps, the object is ignored and mObjectActive keeps
            // its value.
            if (mapObjectClickable()) {
                // Set before the message goes out, so the next tap on the free map only dismisses
                // the object.
                mObjectActive = true;
                mMsgHandler.obtainMessage(R.id.MsgOnMapObjectActive, object).sendToTarget();
            }
        }
    };

    private final LocationHelper.LocationListener mLocationListener = new LocationHelper.LocationListener() {
        @Override
        public void onLocationUpdated(Location location) {
            // The fix is recorded at once, in the callback, while coverages see it only when the
            // handler runs the message.
            if (mRecordService != null) {
                mRecordService.recordGPSLocation(location);
            }
            mMsgHandler.obtainMessage(R.id.MsgNavigationLocationUpdate, location).sendToTarget();
        }

        @Override
        public void onCompassUpdated(double north) {
            mMsgHandler.obtainMessage(R.id.MsgNavigationCompassUpdate, north).sendToTarget();
        }
    };

    private final LocationState.ModeChangeListener mModeChangeListener = new LocationState.ModeChangeListener() {
        @Override
        public void onMyPositionModeChanged(int newMode) {
            mLocationButton.update(newMode);
        }
    };

    private final ServiceConnection mRecordConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder leaves mRecordService null, so recording gets no fixes.
            if (service instanceof RemoteWorkoutService.RecordBinder) {
                mRecordService = ((RemoteWorkoutService.RecordBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // mRecordBound stays true here, so endRecord and onDestroy still unbind.
            mRecordService = null;
        }
    };
    /**
     * Result of bindService; it keeps startRecord from binding a second time and keeps endRecord
     * and onDestroy from unbinding twice.
     */
    private boolean mRecordBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mMapView = findViewById(R.id.map_view);
        mMapView.setOnClickListener(this);
        mMapWidget = (ViewGroup) findViewById(R.id.map_widget_container);
        mLocationButton = new LocationButton(findViewById(R.id.map_my_position));
        // Shows the current mode before the listener is set; later changes come through
        // mModeChangeListener.
        mLocationButton.update(LocationState.getMode());
        LocationState.INSTANCE.setListener(mModeChangeListener);

        Framework.setMapObjectListener(mMapObjectListener);
        LocationHelper.INSTANCE.addLocationListener(mLocationListener, true);
        RoutingControllerImpl.get().attach(this);

        // MainFragment is added only on a fresh start. After a restore the fragment manager brings
        // the coverages back itself, so adding it again would stack a second MainFragment.
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            // Passes the first-launch flag on to MainFragment, false when the intent lacks it.
            bundle.putBoolean(LaunchActivity.KEY_FIRST_LAUNCH,
                    getIntent().getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, false));
            addMapCoverage(MainFragment.newInstance(this, bundle), false, 0, 0);
            // After the first layout, so MainFragment's panels are ready for the messages.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    handleIntent(getIntent());
                }
            });
        } else {
            // The fragment manager has restored the coverages in their order.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Other fragments are skipped so that mCoverages holds coverages only.
                if (fragment instanceof BaseMapCoverage) {
                    mCoverages.add((BaseMapCoverage) fragment);
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        final MapObject collection = intent.getParcelableExtra(EXTRA_SHOW_COLLECTION);
        if (collection != null) {
            final int point = intent.getIntExtra(EXTRA_COLLECTION_POINT, 0);
            // Zooms to the collection at level 17 with animation before the task runs.
            Framework.nativeZoomToPoint(collection.getLat(), collection.getLon(), 17, true);
            addTask(new MapTask() {
                @Override
                public void run() {
                    // addTask runs this at once, so the message is queued before the bookmark is
                    // shown on the map, and coverages receive it after that call.
                    mMsgHandler.obtainMessage(R.id.MsgShowCollection, collection).sendToTarget();
                    BookmarkManager.INSTANCE.nativeShowBookmarkOnMap(0, point);
                }
            });
        }
        if (intent.hasExtra(EXTRA_ADD_COLLECTION)) {
            POISearchFragment.POISearch(this, POISearchFragment.TYPE_COLLECTION);
        }
        // The three extras are checked independently, so one intent may trigger more than one of
        // them.
        Workout workout = intent.getParcelableExtra(EXTRA_SHOW_NAVIGATION_HISTORY);
        if (workout != null) {
            NavResultFragment.showResult(this, workout, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recording still bound when the screen goes away is unbound without stopRecord, so no
        // result is shown.
        if (mRecordBound) {
            unbindService(mRecordConnection);
            mRecordBound = false;
            mRecordService = null;
        }
        RoutingControllerImpl.get().detach(this);
        LocationHelper.INSTANCE.removeLocationListener(mLocationListener);
        Framework.setMapObjectListener(null);
        LocationState.INSTANCE.setListener(null);
        // Passing null removes every pending message and runnable of the handler.
        mMsgHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareUtil.onShareActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        BaseMapCoverage top = getTopCoverage();
        // The top coverage may consume the press; if it returns false or the stack is empty, the
        // default handling finishes the screen.
        if (top == null || !top.onBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * A tap on the free map: dismisses a shown map object, or else switches full screen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.map_view) {
            // The value sent is the negation of mObjectActive: with an object shown, the tap sends
            // false and clears the flag, and the next tap sends true.
            mMsgHandler.obtainMessage(R.id.MsgSwitchFullScreenMode, !mObjectActive).sendToTarget();
            mObjectActive = false;
        }
    }

    private BaseMapCoverage getTopCoverage() {
        return mCoverages.isEmpty() ? null : mCoverages.get(mCoverages.size() - 1);
    }

    public void addMapCoverage(BaseMapCoverage mapCoverage, @AnimRes int enterAnim, @AnimRes int exitAnim) {
        addMapCoverage(mapCoverage, false, enterAnim, exitAnim);
    }

    /**
     * Puts a coverage on top, hiding the one below (or removing all when clearStack). The
     * transaction runs asynchronously, so the calling coverage stays attached meanwhile.
     */
    public void addMapCoverage(BaseMapCoverage mapCoverage, boolean clearStack, @AnimRes int enterAnim, @AnimRes int exitAnim) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(enterAnim, exitAnim);
        if (clearStack) {
            // Removes every coverage, MainFragment too, so the new one becomes the bottom that
            // popMapCoverage never removes.
            for (BaseMapCoverage coverage : mCoverages) {
                ft.remove(coverage);
            }
            mCoverages.clear();
        } else if (!mCoverages.isEmpty()) {
            // Hidden, not removed, so the coverage below keeps its state until popMapCoverage
            // shows it again.
            ft.hide(getTopCoverage());
        }
        ft.add(R.id.map_coverage_container, mapCoverage);
        // The list changes at once although the transaction runs later, so getTopCoverage already
        // returns the new coverage.
        mCoverages.add(mapCoverage);
        // Allowing state loss lets this run after onSaveInstanceState without an exception, at the
        // cost that the change may not be saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes the top coverage and shows the one below; the bottom one (MainFragment) stays.
     */
    public void popMapCoverage(@AnimRes int enterAnim, @AnimRes int exitAnim) {
        // With one coverage or none, there is nothing above the bottom to remove.
        if (mCoverages.size() <= 1) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(enterAnim, exitAnim);
        // Removing from the list first makes getTopCoverage return the one below; with
        // [MainFragment, A, B], B is removed and A is shown.
        ft.remove(mCoverages.remove(mCoverages.size() - 1));
        ft.show(getTopCoverage());
        ft.commitAllowingStateLoss();
    }

    /**
     * Whether the top coverage lets map objects be tapped.
     */
    public boolean mapObjectClickable() {
        BaseMapCoverage top = getTopCoverage();
        return top == null || top.mapObjectClickable();
    }

    public BaseUIHandler<MapActivity> getMsgHandler() {
        return mMsgHandler;
    }

    public void registerMessageListener(MessageListener listener) {
        if (!mMessageListeners.contains(listener)) {
            mMessageListeners.add(listener);
        }
    }

    public void unregisterMessageListener(MessageListener listener) {
        mMessageListeners.remove(listener);
    }

    /**
     * Runs map work; the engine's map is ready as soon as this activity exists, so at once.
     */
    public void addTask(MapTask task) {
        task.run();
    }

    public void setMapWidgetVisible(boolean visible) {
        // INVISIBLE keeps the views' space in the layout, so nothing around them moves.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        mMapView.setVisibility(visibility);
        mMapWidget.setVisibility(visibility);
    }

    /**
     * Keeps the map widgets between the coverage's top and bottom bars (px).
     */
    public void updateMapWidgetLocation(int top, int bottom, boolean anim) {
        // TransitionManager exists from KITKAT on, and the padding change then animates on the
        // next layout; on older versions it just jumps.
        if (anim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(mMapWidget);
        }
        mMapWidget.setPadding(0, top, 0, bottom);
    }

    /**
     * Keeps the dialog, for closeProgressDialog/cancelProgressDialog.
     */
    @Override
    public AlertDialog showProgress(String msg, DialogInterface.OnCancelListener l) {
        // Closes a previous dialog first, without its cancel listener, so only the newest dialog
        // is kept.
        closeProgressDialog();
        mProgressDialog = super.showProgress(msg, l);
        return mProgressDialog;
    }

    /**
     * Closes the progress dialog without calling its cancel listener.
     */
    public void closeProgressDialog() {
        if (mProgressDialog != null) {
            AlertDialog dialog = mProgressDialog;
            // The field is cleared before closing, so a second call finds nothing left to close.
            mProgressDialog = null;
            dialog.dismiss();
        }
    }

    /**
     * Cancels the progress dialog, which calls its cancel listener.
     */
    public void cancelProgressDialog() {
        if (mProgressDialog != null) {
            AlertDialog dialog = mProgressDialog;
            mProgressDialog = null;
            dialog.cancel();
        }
    }

    /**
     * Turns location on (the my-position button then restarts it).
     */
    public static void enableLocation() {
        LocationHelper.INSTANCE.start();
    }

    /**
     * Starts recording the navigation: each location fix goes to the bound RemoteWorkoutService.
     *
     * @param workoutType the router type (0 drive, 1 walk)
     */
    public void startRecord(int workoutType) {
        // While bound, a further call is ignored, even with another workoutType.
        if (mRecordBound) {
            return;
        }
        User user = App.get().getLoginUser();
        Intent intent = new Intent(this, RemoteWorkoutService.class);
        // The profile number of the logged-in user, or null when nobody is logged in.
        intent.putExtra(RemoteWorkoutService.WORKOUT_USER_ID, user != null ? user.getProfileNo() : null);
        intent.putExtra(RemoteWorkoutService.WORKOUT_TYPE, workoutType);
        // mRecordService arrives later in onServiceConnected, so fixes before then are not
        // recorded; a false result leaves nothing to unbind.
        mRecordBound = bindService(intent, mRecordConnection, BIND_AUTO_CREATE);
    }

    /**
     * Stops recording; a kept workout is shown in the navigation result.
     */
    public void endRecord() {
        Workout workout = null;
        if (mRecordService != null) {
            // stopRecord may return null, and then no result is shown.
            workout = mRecordService.stopRecord();
            mRecordService = null;
        }
        if (mRecordBound) {
            unbindService(mRecordConnection);
            mRecordBound = false;
        }
        if (workout != null) {
            NavResultFragment.showResult(this, workout, false);
        }
    }
}
