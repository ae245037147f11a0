/*
 * A map overlay screen where the user picks a start and an end point and sees how long a driving
 * route (and, for short trips, a walking route) takes and how far it goes. Points arrive from the
 * fragment arguments, the history list, the collection screen and messages handled by
 * messageListener. Every change goes through setupPointName and then tryPlanRoute, which sets the
 * router type and points on RoutingControllerImpl. Build progress comes back as MsgOnPlanProgress
 * into updateBuildProgress, which fills the result rows, chains a driving build after a walking
 * one, and finally swaps the history list for the map. Back and close go through closePlan, which
 * either stops a running build or clears the route.
 */
package com.solvador.map.routing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.base.MessageListener;
import com.solvador.map.db.entity.HistoryNavigationPoint;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.util.Logger;
import com.solvador.map.util.MapHelper;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.routing.RoutingController;
import com.ralvalor.lib.maps.routing.RoutingInfo;

import java.util.List;

public class RoutePlanFragment extends BaseMapCoverage implements View.OnClickListener {
    /**
     * Bundle keys for the Parcelable start and end MapObjects; onViewCreated reads them back.
     */
    public static final String ARG_PARAM_START = "arg_start";
    public static final String ARG_PARAM_END = "arg_end";
    private static final String TAG = "RoutePlanFragment";
    /**
     * Highlighted route row: 0 is driving and 1 is walking. The initial -1 matches neither, so the
     * first switchRouteType or resetRouterStatus call always repaints.
     */
    private int router = -1;
    /**
     * True while a walking build is wanted before the driving one; updateBuildProgress clears it
     * when the first finished result arrives.
     */
    private boolean needPlanWalk;
    /**
     * Either point may be null until the user picks it; planning starts only once both are set.
     */
    private MapObject startPoint;
    private MapObject endPoint;
    private TextView startEdit;
    private TextView endEdit;
    private View historyFooter;
    private ViewGroup drivePlanContainer;
    private ViewGroup walkPlanContainer;
    private TextView driveTime;
    private TextView driveDistance;
    private TextView walkTime;
    private TextView walkDistance;
    private View planLine;
    private Button navBtn;
    private LinearLayout loadingView;
    private ImageView loadingImg;
    private ListView historyList;
    private ViewGroup topContainer;
    private ViewGroup historyListContainer;
    private RouteHistoryAdapter historyAdapter;
    /**
     * False shows the history list and true shows the plan panel over the map; needShowMap reports
     * this to the base class.
     */
    private boolean showMap = false;
    /**
     * Toggled by switchFullScreen on each MsgSwitchFullScreenMode message carrying true.
     */
    private boolean fullScreen = false;
    private View planContainer;

    /**
     * Builds the fragment with both points as arguments and adds it as a map coverage that slides
     * in from the bottom. Either point may be null; onViewCreated saves, shows and plans only what
     * is present.
     */
    public static void RoutePlan(MapActivity mapActivity, MapObject start, MapObject end) {
        RoutePlanFragment fragment = new RoutePlanFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PARAM_START, start);
        args.putParcelable(ARG_PARAM_END, end);
        fragment.setArguments(args);
        mapActivity.addMapCoverage(fragment, R.anim.abc_slide_in_bottom, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate so that the history load started in onViewCreated and later
        // search and progress messages reach this fragment. The cast requires the host to be a
        // MapActivity.
        registerMessageListener(messageListener);
        mMapActivity = (MapActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_route_plan, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setActionBar(R.string.plan_route_title, false);
        findViewById(R.id.map_route_cancel).setOnClickListener(this);
        startEdit = (TextView) findViewById(R.id.map_route_plan_start_edit);
        endEdit = (TextView) findViewById(R.id.map_route_plan_end_edit);
        View switchView = findViewById(R.id.map_route_plan_switch);
        topContainer = (ViewGroup) findViewById(R.id.map_route_app_bar);
        historyListContainer = (ViewGroup) findViewById(R.id.map_route_plan_list_container);
        historyList = (ListView) findViewById(R.id.map_route_plan_list);
        planContainer = findViewById(R.id.map_route_plan_container);
        planLine = findViewById(R.id.map_route_plan_line);
        drivePlanContainer = (ViewGroup) findViewById(R.id.map_route_result_drive_container);
        walkPlanContainer = (ViewGroup) findViewById(R.id.map_route_result_walk_container);

        driveTime = (TextView) findViewById(R.id.map_route_plan_drive_time);
        driveDistance = (TextView) findViewById(R.id.map_route_plan_drive_distance);
        walkTime = (TextView) findViewById(R.id.map_route_plan_walk_time);
        walkDistance = (TextView) findViewById(R.id.map_route_plan_walk_distance);
        navBtn = (Button) findViewById(R.id.map_route_plan_btn_nav);
        loadingView = (LinearLayout) findViewById(R.id.map_route_loading);
        loadingImg = (ImageView) findViewById(R.id.map_route_loading_img);
        drivePlanContainer.setOnClickListener(this);
        walkPlanContainer.setOnClickListener(this);

        startEdit.setOnClickListener(this);
        endEdit.setOnClickListener(this);
        switchView.setOnClickListener(this);
        navBtn.setOnClickListener(this);

        disableTouch(topContainer);
        disableTouch(planContainer);
        disableTouch(historyListContainer);
        // The history adapter must exist before switchToMap and before any MsgNaviHistoryUpdate is
        // handled.
        initHistoryList();
        // showMap is still false here, so the history list is shown and the plan panel is hidden.
        switchToMap(showMap);
        Bundle bundle = getArguments();
        if (bundle != null) {
            startPoint = bundle.getParcelable(ARG_PARAM_START);
            endPoint = bundle.getParcelable(ARG_PARAM_END);
            // Both argument points go into history first; saveHistory skips nulls and the excluded
            // types.
            saveHistory(startPoint);
            saveHistory(endPoint);
            setupPointName();
            tryPlanRoute();
        }
    }

    /**
     * Called after every change of either point so the two fields always show the current
     * startPoint and endPoint.
     */
    private void setupPointName() {
        startEdit.setText(MapHelper.formatMapObjectName(startPoint));
        endEdit.setText(MapHelper.formatMapObjectName(endPoint));
    }

    /**
     * The list gets a header that opens the collection screen and a footer that clears history.
     * Rows are loaded on a background thread and applied when MsgNaviHistoryUpdate is handled.
     */
    private void initHistoryList() {
        View header = mMapActivity.getLayoutInflater().inflate(R.layout.plan_history_list_header, historyList, false);
        header.findViewById(R.id.map_route_plan_my_collection).setOnClickListener(this);
        historyList.addHeaderView(header);
        historyFooter = mMapActivity.getLayoutInflater().inflate(R.layout.history_list_footer, historyList, false);
        historyList.addFooterView(historyFooter);
        historyFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_title_prompt)
                        .setMessage(R.string.clear_history_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored rows and the adapter's copy are both cleared.
                                // refreshHistory then sees an empty adapter and collapses the
                                // footer.
                                HistoryNavigationPoint.deleteAll(HistoryNavigationPoint.class);
                                historyAdapter.deleteAll();
                                refreshHistory();
                            }
                        }).create().show();
            }
        });
        // The adapter is assigned before the loader thread starts, so the MsgNaviHistoryUpdate
        // handler never finds it null.
        historyAdapter = new RouteHistoryAdapter(getActivity());
        historyList.setAdapter(historyAdapter);
        // Load the history off the UI thread and deliver it via MsgNaviHistoryUpdate
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Newest entries come first because the rows are sorted by timestamp descending.
                List<HistoryNavigationPoint> list = HistoryNavigationPoint.listAll(HistoryNavigationPoint.class, "timestamp DESC");
                sendMessage(R.id.MsgNaviHistoryUpdate, list);
            }
        }).start();
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignore clicks on the header
                if (position - historyList.getHeaderViewsCount() != -1) {
                    // With one header, list position 0 gives -1 and is skipped, and position 1
                    // maps to adapter item 0.
                    HistoryNavigationPoint point = historyAdapter.getItem(position - historyList.getHeaderViewsCount());
                    // A picked entry fills the end point first, then the start point. When both
                    // are already set neither changes, and tryPlanRoute re-plans the same pair.
                    if (endPoint == null) {
                        endPoint = point.toMapObject();
                    } else if (startPoint == null) {
                        startPoint = point.toMapObject();
                    }
                    setupPointName();
                    tryPlanRoute();
                }
            }
        });
    }

    private void refreshHistory() {
        // Hide the footer by negative padding when the history is empty
        int padding = historyAdapter.isEmpty() ? -historyFooter.getHeight() : 0;
        historyFooter.setPadding(0, padding, 0, 0);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Slides the app bar up and the plan panel down, or brings both back. updateMapWidget then
     * lets the map react to the new visible area reported by getVisibleTopHeight and
     * getVisibleBottomHeight.
     */
    private void switchFullScreen(boolean full) {
        fullScreen = full;
        if (full) {
            UiUtils.hideViewToTop(topContainer, null);
            UiUtils.hideViewToBottom(planContainer, null);
        } else {
            UiUtils.showViewFromTop(topContainer, null);
            UiUtils.showViewFromBottom(planContainer, null);
        }
        updateMapWidget(true);
    }

    @Override
    protected boolean needShowMap() {
        return showMap;
    }

    private void saveHistory(MapObject point) {
        // Only non-null points whose type is neither 3 nor 1 are stored; saveOrUpdate writes a new
        // row or updates an existing one.
        if (point != null && point.getMapObjectType() != 3 && point.getMapObjectType() != 1) {
            new HistoryNavigationPoint(point).saveOrUpdate();
        }
    }

    /**
     * Exactly one of the history list and the plan panel is visible. Only the switch to the map
     * also turns on the map widget.
     */
    private void switchToMap(boolean isMap) {
        historyListContainer.setVisibility(isMap ? View.GONE : View.VISIBLE);
        planContainer.setVisibility(isMap ? View.VISIBLE : View.GONE);
        showMap = isMap;
        if (isMap) {
            mMapActivity.setMapWidgetVisible(true);
            // Deferred by 50 ms so that the newly visible plan container has been laid out, since
            // getVisibleBottomHeight reads its height.
            planContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMapWidget(true);
                }
            }, 50);
        }
    }

    /**
     * The walking row and the indicator line under the rows are shown only when a walking route
     * was planned.
     */
    private void setupPlanView(final boolean needWalk) {
        if (needWalk) {
            walkPlanContainer.setVisibility(View.VISIBLE);
            planLine.setVisibility(View.VISIBLE);
        } else {
            walkPlanContainer.setVisibility(View.GONE);
            planLine.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the type is already selected. Otherwise it recolours both rows and slides
     * the indicator line, then tells RoutingControllerImpl the chosen type.
     */
    private void switchRouteType(int routerType) {
        if (router != routerType) {
            this.router = routerType;
            TranslateAnimation anim = null;
            if (routerType == 0) {
                changeChildTextColor(drivePlanContainer, R.color.primary_light_text_color);
                changeChildTextColor(walkPlanContainer, R.color.grey_999999);
                // Moving to driving slides the line from one own width to the right back to 0.
                // Moving to walking slides it from 0 to one width to the right. setFillAfter keeps
                // the line at the end position.
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            } else if (routerType == 1) {
                changeChildTextColor(drivePlanContainer, R.color.grey_999999);
                changeChildTextColor(walkPlanContainer, R.color.primary_light_text_color);
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            }
            if (anim != null) {
                anim.setDuration(220);
                anim.setFillAfter(true);
                planLine.startAnimation(anim);
            }
            RoutingControllerImpl.get().setRouterType(routerType);
        }

    }

    /**
     * Only direct TextView children are recoloured; TextViews nested deeper inside the group keep
     * their colour.
     */
    void changeChildTextColor(ViewGroup viewGroup, @ColorRes int color) {
        int size = viewGroup.getChildCount();
        for (int i = 0; i < size; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getResources().getColor(color));
            }
        }
    }

    /**
     * Plans only when both ends are set; otherwise it waits for the missing point. needPlanWalk is
     * set here from the distance and is cleared in updateBuildProgress once the walking result
     * arrives. The router type is set before the points so that a walking route, when wanted, is
     * the first one built.
     */
    private void tryPlanRoute() {
        if (endPoint != null && startPoint != null) {
            // The rows go back to driving-highlighted and any running build is cancelled before
            // the new one is set up.
            resetRouterStatus();
            RoutingController.get().cancelPlanning();
            double dist = RoutingControllerImpl.getDistance(startPoint.getLat(), startPoint.getLon(), endPoint.getLat(), endPoint.getLon());
            // Short distances also get a walking route
            needPlanWalk = dist < 5000;
            // For example, a distance of 3200 gives needPlanWalk true, shows the walking row and
            // sets router type 1. A distance of 8000 hides the walking row and sets type 0.
            setupPlanView(needPlanWalk);
            RoutingControllerImpl.get().setRouterType(needPlanWalk ? 1 : 0);
            // The start point is set before the end point, as in switchPoint's rebuild path.
            RoutingControllerImpl.get().setStartPoint(startPoint);
            RoutingControllerImpl.get().setEndPoint(endPoint);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.map_route_cancel) {
            // The plan is closed through onClickClose before the coverage is popped, so the
            // routing state is cleared or the running build stopped.
            onClickClose();
            popMapCoverage();
            Statistics.onEvent(Statistics.EventPlan_Cancel);
        } else if (i == R.id.map_route_plan_start_edit) {
            POISearchFragment.POISearch(mMapActivity, POISearchFragment.TYPE_START);
        } else if (i == R.id.map_route_plan_end_edit) {
            POISearchFragment.POISearch(mMapActivity, POISearchFragment.TYPE_DESTINATION);
        } else if (i == R.id.map_route_plan_switch) {
            switchPoint();
            Statistics.onEvent(Statistics.EventPlan_Switch);
        } else if (i == R.id.map_route_result_drive_container) {
            switchRouteType(0);
        } else if (i == R.id.map_route_result_walk_container) {
            switchRouteType(1);
        } else if (i == R.id.map_route_plan_btn_nav) {
            // Starts navigation on whatever route RoutingControllerImpl currently holds.
            RoutingControllerImpl.get().start();

        } else if (i == R.id.map_route_plan_my_collection) {
            // 我的收藏
            if (App.get().isLogin()) {
                // When logged in, the collection screen opens for a result that onActivityResult
                // handles. Otherwise a login hint is shown and the login screen opens. The
                // statistics event is recorded in both cases.
                Intent myCollectionIntent = new Intent(getActivity(), MyCollectionActivity.class);
                myCollectionIntent.putExtra(MyCollectionActivity.FRAGMENT_TO_COLLECTION, true);
                startActivityForResult(myCollectionIntent, MyCollectionActivity.REQUEST_CODE_COLLECTION);
            } else {
                App.get().showMessage(getString(R.string.toast_message_hint_login));
                startActivity(new Intent(getActivity(), LoginActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
            }
            Statistics.onEvent(Statistics.EventPlan_Collection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the one used when opening the collection screen. On RESULT_OK the
        // intent is expected to carry "map_object".
        if (resultCode == Activity.RESULT_OK && requestCode == MyCollectionActivity.REQUEST_CODE_COLLECTION) {
            MapObject point = data.getParcelableExtra("map_object");
            // Same fill order as a history pick: end first, then start; with both set, the chosen
            // point is ignored.
            if (endPoint == null) {
                endPoint = point;
            } else if (startPoint == null) {
                startPoint = point;
            }
            setupPointName();
            tryPlanRoute();
        }
    }

    /**
     * Swaps the two points and refreshes the names. The walking decision is recomputed only when
     * both points are present; otherwise needPlanWalk keeps its earlier value.
     */
    private void switchPoint() {
        MapObject temp = startPoint;
        startPoint = endPoint;
        endPoint = temp;
        setupPointName();
        if (startPoint != null && endPoint != null) {
            double dist = RoutingControllerImpl.getDistance(startPoint.getLat(), startPoint.getLon(), endPoint.getLat(), endPoint.getLon());
            needPlanWalk = dist < 5000;
            resetRouterStatus();
        }

        // If cancelPlanning reports that a build was interrupted, both points are set again so the
        // build restarts with the swapped order. Otherwise the controller swaps its own points.
        boolean needRebuild = RoutingController.get().cancelPlanning();
        // As in tryPlanRoute, the router type is set before the points change.
        RoutingControllerImpl.get().setRouterType(needPlanWalk ? 1 : 0);
        if (needRebuild) {
            RoutingControllerImpl.get().setStartPoint(startPoint);
            RoutingControllerImpl.get().setEndPoint(endPoint);
        } else {
            RoutingControllerImpl.get().swapPoints();
        }
    }

    /**
     * Returns the highlight to driving. clearAnimation drops the line's filled-after translation,
     * so it returns to its laid-out position.
     */
    private void resetRouterStatus() {
        if (router != 0) {
            this.router = 0;
            changeChildTextColor(drivePlanContainer, R.color.primary_light_text_color);
            changeChildTextColor(walkPlanContainer, R.color.grey_999999);
            planLine.clearAnimation();
        }
    }

    /**
     * Three cases. Progress 0 with an ERROR build state hides the loading panel. Any other value
     * below 100 shows the panel unless it is already visible, which avoids restarting the spinner.
     * Progress 100 writes the cached result into the row chosen by router.
     */
    public void updateBuildProgress(int progress, int router) {
        Logger.d(TAG, "updateBuildProgress :" + progress + ", router : " + router);
        if (progress == 0 && RoutingControllerImpl.get().getBuildState() == RoutingController.BuildState.ERROR) {
            showLoadingPanel(false);
        } else if (progress < 100) {
            if (loadingView.getVisibility() != View.VISIBLE) {
                showLoadingPanel(true);
            }
        } else if (progress == 100) {
            // A router value other than 0 or 1 fills no row but still runs the chaining below.
            RoutingInfo routingInfo = RoutingControllerImpl.get().getCachedRoutingInfo();
            if (router == 1) {
                walkTime.setText(RoutingControllerImpl.formatRoutingTime(routingInfo.totalTimeInSeconds, R.dimen.route_plan_time_text_size));
                walkDistance.setText(routingInfo.distToTarget + " " + routingInfo.targetUnits);
            } else if (router == 0) {
                driveTime.setText(RoutingControllerImpl.formatRoutingTime(routingInfo.totalTimeInSeconds, R.dimen.route_plan_time_text_size));
                driveDistance.setText(routingInfo.distToTarget + " " + routingInfo.targetUnits);
            }

            // After the walking route, build the driving route as well
            if (needPlanWalk) {
                needPlanWalk = false;
                RoutingControllerImpl.get().setRouterType(0);
            } else {
                showLoadingPanel(false);
                switchToMap(true);
            }
        }
    }

    /**
     * The spinner turns once every 500 ms around its centre at a constant speed until cleared. Any
     * rotation already running is cleared before a new one starts.
     */
    private void showLoadingPanel(boolean visible) {
        if (visible) {
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setDuration(500);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            loadingImg.clearAnimation();
            loadingImg.startAnimation(rotateAnimation);
            UiUtils.showViewFromBottom(loadingView, null);
        } else {
            loadingImg.clearAnimation();
            UiUtils.hideViewToBottom(loadingView, null);
        }

    }

    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onHandlerMsg(Message msg, MapActivity mMapActivity) {
            // Progress and full-screen messages are acted on only while the fragment is visible.
            // Point and history messages are always applied.
            switch (msg.what) {
                case R.id.MsgOnPlanProgress:
                    if (isVisible()) {
                        updateBuildProgress(msg.arg1, msg.arg2);
                    }
                    break;

                case R.id.MsgSwitchFullScreenMode:
                    if (isVisible()) {
                        // A false payload is ignored; each true payload flips full-screen mode.
                        boolean isFullScreen = (Boolean) msg.obj;
                        if (isFullScreen)
                            switchFullScreen(!fullScreen);
                    }
                    break;
                case R.id.MsgSearchResultForStart:
                    startPoint = (MapObject) msg.obj;
                    saveHistory(startPoint);
                    // When the new start and the existing end are both type 3, the end is dropped
                    // so the user picks it again.
                    if (startPoint.getMapObjectType() == 3 && endPoint != null && endPoint.getMapObjectType() == 3) {
                        endPoint = null;
                    }
                    setupPointName();
                    tryPlanRoute();
                    break;
                case R.id.MsgSearchResultForEnd:
                    endPoint = (MapObject) msg.obj;
                    // Mirrors the start case: an end of type 3 clears a start of type 3. Here
                    // history is saved after that check.
                    if (endPoint.getMapObjectType() == 3 && startPoint != null && startPoint.getMapObjectType() == 3) {
                        startPoint = null;
                    }
                    saveHistory(endPoint);
                    setupPointName();
                    tryPlanRoute();
                    break;
                case R.id.MsgRefreshRoutePlan:
                    // The points are copied back from RoutingControllerImpl and only the names
                    // refresh; no new build is started.
                    startPoint = RoutingControllerImpl.get().getStartPoint();
                    endPoint = RoutingControllerImpl.get().getEndPoint();
                    setupPointName();
                    break;
                case R.id.MsgNaviHistoryUpdate:
                    List<HistoryNavigationPoint> list = (List<HistoryNavigationPoint>) msg.obj;
                    // The history delivered by the loader thread replaces the adapter contents,
                    // then refreshHistory resizes the footer.
                    historyAdapter.update(list, true);
                    refreshHistory();
                    break;
            }
        }
    };

    /**
     * Returns true while the loading panel is visible: the panel is hidden and any planning in
     * progress is cancelled, so the caller stays on this screen. Otherwise both points are cleared
     * in the controller, native routing is closed and false is returned.
     */
    private boolean closePlan() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            showLoadingPanel(false);
            if (RoutingControllerImpl.get().isPlanning()) {
                RoutingControllerImpl.get().cancelPlanning();
            }
            return true;
        } else {
            RoutingControllerImpl.get().setEndPoint(null);
            RoutingControllerImpl.get().setStartPoint(null);
            Framework.nativeCloseRouting();
        }
        return false;
    }

    @Override
    protected void onClickClose() {
        super.onClickClose();
        // Closing leaves the screen, so a build still loading is ended as well.
        if (closePlan()) {
            RoutingControllerImpl.get().cancel();
        }
    }

    @Override
    public boolean onBackPress() {
        // During a build, back only stops it; otherwise the route is cleared and the base class
        // handles the back press.
        return closePlan() || super.onBackPress();
    }

    @Override
    public boolean mapObjectClickable() {
        // Tells the base class that taps on map objects are not handled while this screen is
        // shown.
        return false;
    }

    @Override
    protected int getVisibleTopHeight() {
        // Both sizes are 0 before the views exist. After that they are the app bar's bottom edge
        // and the plan panel's height, so updateMapWidget can size the map between them.
        return topContainer == null ? 0 : topContainer.getBottom();
    }

    @Override
    protected int getVisibleBottomHeight() {
        return planContainer == null ? 0 : planContainer.getHeight();
    }
}
