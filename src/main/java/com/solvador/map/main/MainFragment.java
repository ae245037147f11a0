/*
 * Drives the map's main screen overlay: a search bar, a row of bottom buttons, and a point panel
 * that shows a tapped map object's name, coordinates and collect state. Map events arrive as
 * messages in the registered listener, which routes them to showPoi, the search result controller
 * or full-screen switching. Those paths share mCurrPoi and fullScreen, so the panel, the bars and
 * the result list do not cover each other. Collecting a point saves a bookmark and a local record,
 * then uploads it when online; the same button deletes an existing record locally and on the
 * server. getVisibleTopHeight and getVisibleBottomHeight report which overlay currently holds each
 * edge of the map.
 */
package com.solvador.map.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.base.MessageListener;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.downloader.OnMapDownload;
import com.solvador.map.routing.RoutePlanFragment;
import com.solvador.map.search.NearSearchFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.MapHelper;
import com.solvador.map.util.net.NetworkUtil;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.maps.downloader.UpdateInfo;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.maps.search.SearchResult;
import com.ralvalor.lib.util.Utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

public class MainFragment extends BaseMapCoverage implements View.OnClickListener {
    private static final String TAG = "MainFragment";
    TextView searchView;
    View searchCloseView;
    ImageButton searchBackView;
    View bottomContainer;
    View updateMap;
    private View mPoiPanel;
    private View mPoiGoHere;
    private TextView mPoiTitle;
    private TextView mPoiLatLng;
    private TextView mPoiGoFrom;
    private TextView mPoiCollect;

    private MapObject mCurrPoi;
    private View searchContainer;
    private SearchResultController searchResultControl;
    private boolean fullScreen = false;
    /**
     * Handles map events by message id. Each case casts msg.obj to the type that id carries, so a
     * sender that puts another object there causes a ClassCastException.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onHandlerMsg(Message msg, MapActivity mMapActivity) {
            switch (msg.what) {
                case R.id.MsgOnMapObjectActive: {
                    Log.e("myMsg--", "MsgOnMapObjectActive");
                    MapObject point = (MapObject) msg.obj;
                    // With no network-selected point recorded in App, the object is just shown.
                    // Otherwise a bookmark is added first when the tapped object's title equals
                    // the selected point's title, compared with equals on the tapped point's
                    // title.
                    if (App.selectNetPoint == null) {
                        showPoi(point);
                    } else {
                        if (point.getTitle().equals(App.selectNetPoint.getTitle())) {
                            BookmarkManager.INSTANCE.addNewBookmark2(point.getTitle(), point.getLat(), point.getLon());
                            showPoi(point);
                        } else {
                            showPoi(point);
                        }
                    }
                }
                break;
                case R.id.MsgShowNavigation: {
                    Log.e("myMsg--", "MsgShowNavigation");
                    mapDownload.updateState(false);
                }
                break;
                case R.id.MsgSearchCategoryResult: {
                    Log.e("myMsg--", "MsgSearchCategoryResult");
                    SearchResult[] result = (SearchResult[]) msg.obj;
                    // arg1 carries the search category, and the Bundle entry "search" carries the
                    // query text, which defaults to an empty string.
                    int searchCategory = msg.arg1;
                    showSearchResult(result, msg.getData().getString("search", ""), searchCategory);
                }
                break;
                case R.id.MsgSearchCategorySingleResult: {
                    Log.e("myMsg--", "MsgSearchCategorySingleResult");
                    MapObject point = (MapObject) msg.obj;
                    searchResultControl.setSingleResult(point, msg.getData().getString("search", ""));
                    // Only objects flagged as network data get a bookmark, so other single results
                    // are shown without one.
                    if (point.isnetdata) {
                        BookmarkManager.INSTANCE.addNewBookmark2(point.getTitle(), point.getLat(), point.getLon());
                    }
                }
                break;
                case R.id.MsgShowCollection: {
                    Log.e("myMsg--", "MsgShowNavigation");
                    MapObject point = (MapObject) msg.obj;
                    showPoi(point);
                }
                break;
                case R.id.MsgSwitchFullScreenMode:
                    Log.e("myMsg--", "MsgSwitchFullScreenMode");
                    // Ignored while the fragment is not visible. A true payload toggles full
                    // screen, except that an expanded result list is only collapsed by that event.
                    // A false payload closes an open point panel.
                    if (isVisible()) {
                        boolean switchFullScreenMode = (boolean) msg.obj;
                        if (switchFullScreenMode) {
                            if (searchResultControl.isExpand()) {
                                searchResultControl.expand(false);
                            } else {
                                switchFullScreen(!fullScreen);
                            }
                        } else {
                            if (mCurrPoi != null) {
                                showPoi(null);
                            }
                        }
                    }

                    break;
            }
        }
    };
    /**
     * These hold the last formatted coordinates from fillPoiData or collectPoint. They are the
     * keys for the collection table, so both methods must format them the same way.
     */
    private String lon, lat;
    /**
     * Whether the point now shown is already in the collection table, as set by fillPoiData.
     */
    private boolean isExist;
    private OnMapDownload mapDownload;

    public static MainFragment newInstance(MapActivity mapActivity, Bundle bundle) {
        MainFragment mainFragment = new MainFragment();
        mainFragment.setArguments(bundle);
        // Stores the activity used by the click handlers and by route planning.
        mainFragment.mMapActivity = mapActivity;
        return mainFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handlers use the views and the SearchResultController that are created later, in
        // onViewCreated.
        registerMessageListener(messageListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // registerViewListener attaches this fragment as the click listener and returns the view.
        // updateMap, searchContainer and bottomContainer are only looked up here and are not made
        // clickable.
        searchView = (TextView) registerViewListener(R.id.map_main_search);
        searchBackView = (ImageButton) registerViewListener(R.id.map_main_search_back);
        searchCloseView = registerViewListener(R.id.map_main_search_close);
        updateMap = findViewById(R.id.map_btn_map_red);
        registerViewListener(R.id.map_btn_nav);
        registerViewListener(R.id.map_btn_map);
        registerViewListener(R.id.map_btn_mine);
        searchContainer = findViewById(R.id.map_main_search_container);
        bottomContainer = findViewById(R.id.map_main_bottom_container);
        initPoiPanel();

        searchResultControl = new SearchResultController(this);
        // onResume and onPause call mapDownload, which relies on onViewCreated having run before
        // them.
        mapDownload = new OnMapDownload(getActivity(), view);

    }

    private void initPoiPanel() {
        mPoiPanel = findViewById(R.id.map_main_poi_panel);
        mPoiGoHere = findViewById(R.id.map_main_poi_go_here);
        mPoiTitle = (TextView) findViewById(R.id.map_main_poi_title);
        mPoiLatLng = (TextView) findViewById(R.id.map_main_poi_latlng);
        mPoiGoFrom = (TextView) findViewById(R.id.map_main_poi_go_from);
        mPoiCollect = (TextView) findViewById(R.id.map_main_poi_collect);

        mPoiGoHere.setOnClickListener(this);
        mPoiGoFrom.setOnClickListener(this);
        mPoiCollect.setOnClickListener(this);
        // Hiding is posted, so it runs after the current pass. INVISIBLE rather than GONE keeps
        // the panel's size, which the slide animations and getVisibleBottomHeight read.
        disableTouch(mPoiPanel);
        mPoiPanel.post(new Runnable() {
            @Override
            public void run() {
                mPoiPanel.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        mapDownload.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapDownload.onPause();
    }

    @Override
    public void onStart() {
        // The red update marker is shown only when the native update info reports at least one
        // file. It is left as it is when no info comes back.
        UpdateInfo updateInfo = MapManager.nativeGetUpdateInfo(null);
        if (updateInfo != null) {
            UiUtils.showIf(updateInfo.filesCount > 0, updateMap);
        }
        super.onStart();
    }

    private void showSearchResult(SearchResult[] data, String searchText, int searchCategory) {

        // A new result list replaces an open point panel, so the two bottom overlays never show
        // together.
        if (mCurrPoi != null) {
            showPoi(null);
        }
        searchResultControl.setResult(data, searchText, searchCategory);
    }

    /**
     * Entering full screen closes the point panel and slides the search bar up. The bottom buttons
     * move only when no result list is showing, because that list then holds the bottom edge.
     * updateMapWidget(true) runs in both directions, so the map widgets follow the new visible
     * area.
     */
    private void switchFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (fullScreen) {
            if (mCurrPoi != null) {
                showPoi(null);
            }
            UiUtils.hideViewToTop(searchContainer, null);

            if (!searchResultControl.isShow()) {
                UiUtils.hideViewToBottom(bottomContainer, null);
            }
        } else {
            UiUtils.showViewFromTop(searchContainer, null);
            if (!searchResultControl.isShow()) {
                UiUtils.showViewFromBottom(bottomContainer, null);
            }
        }
        updateMapWidget(true);
    }

    /**
     * Returns true only when the panel's visibility changes: hidden on null, or shown for a point
     * while it was hidden. Refreshing an already visible panel returns false, and onBackPress uses
     * the result to decide whether the press was consumed. mCurrPoi is assigned first, even when
     * nothing changes on screen.
     */
    boolean showPoi(final MapObject point) {
        mCurrPoi = point;
        if (point == null) {
            // On null, the map popup is cleared only if the panel was visible. Otherwise only
            // mCurrPoi changes.
            if (UiUtils.isVisible(mPoiPanel)) {
                UiUtils.hideViewToBottom(mPoiPanel, new UiUtils.AfterAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        updateMapWidget(true);
                    }
                });
                Framework.nativeDeactivatePopup();
                return true;
            }
        } else {
            // An expanded result list is collapsed first so it does not sit over the panel.
            if (searchResultControl.isExpand()) {
                searchResultControl.expand(false);
            }
            if (!UiUtils.isVisible(mPoiPanel)) {
                UiUtils.showViewFromBottom(mPoiPanel, new UiUtils.AfterAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        updateMapWidget(true);
                    }
                });
                fillPoiData(point);
                return true;
            } else {
                fillPoiData(point);
                // Only this refresh branch leaves full screen, bringing the bars back alongside
                // the panel. A first show keeps the current mode.
                if (fullScreen) {
                    switchFullScreen(false);
                }
                return false;
            }
        }
        return false;
    }

    private void fillPoiData(MapObject point) {
        if (point != null) {
            // The formatted coordinates come back as strings. Only a two-element result updates
            // lat and lon.
            String[] latLon = Framework.nativeFormatLatLonToArr(
                    point.getLat(), point.getLon(), false);
            if (latLon.length == 2) {
                lat = String.format(Locale.US, "%1$s", latLon[0]);

                lon = String.format(Locale.US, "%1$s", latLon[1]);

            }
            // Longitude is rounded half-up to five decimals before being turned back into text, so
            // 116.3974567 becomes 116.39746. That rounded value is the lookup key, while latitude
            // stays as formatted.
            double longitude = DensityUtil.stringToDouble(lon);
            lon = DensityUtil.doubleToString(new BigDecimal(longitude).setScale(5,
                    BigDecimal.ROUND_HALF_UP).doubleValue());
            isExist = MyCollectionObject.selectCollection(lat, lon);

            if (isExist) {
                mPoiCollect.setText(getString(R.string.already_collection));
                mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);
            } else {
                // For a point that is not collected, the native layer is also told to drop the
                // object's bookmark, matching the collect label.
                Framework.nativeDeleteBookmarkFromMapObject();
                mPoiCollect.setText(getString(R.string.collect));
                mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
            }
            mPoiTitle.setText(MapHelper.formatMapObjectName(point));
            if (latLon.length == 2) {
                // Shows the formatted latitude together with the rounded longitude, the same pair
                // used as the lookup key.
                mPoiLatLng.setText(String.format(Locale.US, "%1$s - %2$s", latLon[0], lon));
            }
        }
    }

    /**
     * A missing id is logged as a warning rather than thrown, and null is returned, so the
     * callers' casts and fields receive null.
     */
    private View registerViewListener(@IdRes int rid) {
        View view = findViewById(rid);
        if (view != null) {
            view.setOnClickListener(this);
        } else {
            Log.w(TAG, "registerViewListener: ",
                    new IllegalAccessException("can not find the view of given resource id: " + rid));
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each bottom button logs a statistics event after starting its screen. The search entry
        // also hides the result list.
        switch (v.getId()) {
            case R.id.map_main_search: {//搜索
                NearSearchFragment.NearSearch(mMapActivity);
                searchResultControl.hide();
                break;
            }
            case R.id.map_btn_nav: {//导航
                // Routing starts from the current location with no destination. getMyPosition's
                // result is passed through even when no position is known.
                MapObject start = LocationHelper.INSTANCE.getMyPosition();
                RoutePlanFragment.RoutePlan(mMapActivity, start, null);
                Statistics.onEvent(Statistics.EventMain_Nav);
                break;
            }
            case R.id.map_btn_map: {//我的地图
                mMapActivity.startActivity(new Intent(getContext(), OfflineMapActivity.class));
                mMapActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                Statistics.onEvent(Statistics.EventMain_Map);
                break;
            }
            case R.id.map_btn_mine: {//我的个人中心
                startActivity(new Intent(getActivity(), MyInformationActivity.class));
                mMapActivity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                Statistics.onEvent(Statistics.EventMain_Mine);
                break;
            }
            case R.id.map_main_poi_go_from:
                goFrom(mCurrPoi);
                break;
            case R.id.map_main_poi_collect:

                if (mCurrPoi != null) {
                    // Collecting needs a logged-in user, because collectPoint reads that user's
                    // profile number. Otherwise a hint is shown and the login screen opens.
                    // Nothing happens when no point is current.
                    if (App.get().isLogin()) {
                        collectPoint(mCurrPoi);
                    } else {
                        App.get().showMessage(getString(R.string.toast_message_hint_login));
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
                    }
                }
                break;
            case R.id.map_main_poi_go_here:
                goHere(mCurrPoi);
                break;
        }
    }

    public void goHere(MapObject endPoint) {
        if (endPoint != null) {
            MapObject startPoint = LocationHelper.INSTANCE.getMyPosition();
            // Route planning opens once, from the current position when one is known. Without a
            // fix it opens with only the destination and the user is told to wait.
            if (startPoint != null) {
                RoutePlanFragment.RoutePlan(mMapActivity, startPoint, endPoint);
            } else {
                RoutePlanFragment.RoutePlan(mMapActivity, null, endPoint);
                Utils.toast(getActivity(), R.string.wait_for_located);
            }
        }
    }

    /**
     * Uses the point as the route start and leaves the destination empty. A null point does
     * nothing.
     */
    public void goFrom(MapObject startPoint) {
        if (startPoint != null) {
            RoutePlanFragment.RoutePlan(mMapActivity, startPoint, null);
        }
    }

    /**
     * Works as a toggle. lat and the rounded lon are recomputed exactly as in fillPoiData and
     * looked up. An existing record is deleted; otherwise a bookmark, a local record and, when
     * online, an upload are made. In both cases the panel closes at the end.
     */
    public void collectPoint(MapObject point) {
        String[] latLon = Framework.nativeFormatLatLonToArr(point.getLat(), point.getLon(), false);
        if (latLon.length == 2) {
            lat = String.format(Locale.US, "%1$s", latLon[0]);
            lon = String.format(Locale.US, "%1$s", latLon[1]);
        }
        double longitude = DensityUtil.stringToDouble(lon);
        lon = DensityUtil.doubleToString(new BigDecimal(longitude).setScale(5,
                BigDecimal.ROUND_HALF_UP).doubleValue());
        MyCollectionObject collectionObject = MyCollectionObject.selectCollectionByLat(lat,lon);
       //判断是否收藏了  若已经收藏了
        if(collectionObject != null){
            deleteCollection(collectionObject);
        }else{
            BookmarkManager.INSTANCE.nativeAddBookmarkToLastEditedCategory(
                    point.getTitle(), point.getLat(), point.getLon());
            MyCollectionObject newCollection = new MyCollectionObject();
            newCollection.setTitle(point.getTitle());
            newCollection.setLongitude(lon);
            newCollection.setLatitude(lat);
            // A non-empty subtitle is matched against CategoryMap values, and the first match's
            // category id is used. If there is no subtitle or no match, CATEGORY_DEFAULT stays.
            int typeId = MyCollectionObject.CATEGORY_DEFAULT;
            if (!TextUtils.isEmpty(point.getSubtitle())) {
                List<CategoryMap> categoryMaps = CategoryMap.queryByValue(point.getSubtitle());
                if (categoryMaps.size() > 0) {
                    typeId = categoryMaps.get(0).getCategoryId();
                }
            }
            newCollection.setCategoryType(typeId);
            newCollection.setSubtitle(point.getSubtitle());
            newCollection.setProfileNo(App.get().getLoginUser().getProfileNo());
            // The record is saved as not synchronized. The upload's onNext saves the object the
            // upload emits, and onError does nothing, so a failed upload leaves the local flag as
            // saved.
            newCollection.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);

            MyCollectionObject.saveCollection(newCollection);

            mPoiCollect.setText(getString(R.string.already_collection));
            mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);
            DensityUtil.showCollectionToast(getActivity(), getString(R.string.already_collection), true);

            // Without a network connection no upload is attempted here, and the record stays
            // local.
            if (NetworkUtil.isNetworkConnected()) {
                MyCollectionModel collectionModel = new MyCollectionModelImpl();
                collectionModel.uploadCollection(newCollection, new Subscriber<MyCollectionObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(MyCollectionObject collectionObject) {
                        collectionObject.save();
                    }
                });
            }
        }
        showPoi(null);
    }

    public void deleteCollection(MyCollectionObject collection) {
        // The local row is removed by its latitude and longitude strings, so only rows stored with
        // the same formatting match. Success switches the button back to collect. Failure shows an
        // error toast and leaves the label unchanged.
        boolean isSuc = MyCollectionObject.deleteCollection(collection.getLatitude(), collection.getLongitude());
        if (isSuc) {
            mPoiCollect.setText(getString(R.string.collect));
            mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
            DensityUtil.showCollectionToast(getActivity(), getString(R.string.cancel_collection), false);
            // 通知jni层更新
            Framework.nativeDeleteBookmarkFromMapObject();
        } else {
            Utils.toast(mMapActivity, getString(R.string.cancel_collection_fail));
        }

        // The server delete is sent whether or not the local delete succeeded; a failed request is told.
        MyCollectionModel collectionModel = new MyCollectionModelImpl();
        collectionModel.deleteCollection(collection.getProfileNo(), collection.getServerId(), new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                App.get().showMessage(App.get().getString(R.string.cancel_collection_fail));
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    @Override
    public boolean onBackPress() {
        // Back first tries to close the point panel. The result list is asked to hide only when
        // showPoi(null) returned false, so one press closes at most one overlay through this
        // chain.
        return showPoi(null) || searchResultControl.hide();
    }

    @Override
    protected int getVisibleTopHeight() {
        // In full screen only the status bar height is covered at the top. Otherwise the map is
        // visible below the search container's bottom edge.
        return fullScreen ? UiUtils.dimen(R.dimen.statue_bar_height) : searchContainer.getBottom();
    }

    @Override
    protected int getVisibleBottomHeight() {
        // The order of checks picks the overlay at the bottom edge: the expanded results, then the
        // point panel minus UiUtils.toPx(30), then the shown results, then nothing in full screen,
        // otherwise the button row. For example, if toPx(30) is 60, a 200 px panel reports 140.
        return searchResultControl.isExpand() ? searchResultControl.getHeight() :
                UiUtils.isVisible(mPoiPanel) ? mPoiPanel.getHeight() - UiUtils.toPx(30) :
                        searchResultControl.isShow() ? searchResultControl.getHeight() :
                                fullScreen ? 0 : bottomContainer.getHeight();
    }
}
