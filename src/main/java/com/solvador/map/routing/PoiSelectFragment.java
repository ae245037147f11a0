/*
 * A map overlay that lets the user pick a point, in one of three modes taken from the
 * "select_type" argument. In start and end modes, OK reads the point under the screen centre,
 * closes the overlay and posts it as a MsgPoiSelected message. In collection mode, map taps arrive
 * through the message listener and go to showPoi, which animates a panel and fills it. From that
 * panel, collection toggles the point in the local favourites table, the native bookmarks and the
 * server, then opens the collection screens. The lat and lon fields are shared by fillPoiData and
 * collection, and each call overwrites them.
 */
package com.solvador.map.routing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.base.MessageListener;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.Logger;
import com.solvador.map.util.MapHelper;
import com.solvador.map.util.net.NetworkUtil;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.util.Utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

/**
 * 地点选择器
 */

public class PoiSelectFragment extends BaseMapCoverage implements View.OnClickListener {

    /**
     * Used only by the log line in onClick.
     */
    private static final String TAG = "PoiSelectFragment";

    /**
     * 起点
     */
    public static final int TYPE_SELECT_START = 1;

    /**
     * 终点
     */
    public static final int TYPE_SELECT_END = 2;

    /**
     * 收藏点
     */
    public static final int TYPE_SELECT_COLLECTION = 3;

    /**
     * Starts as the start mode until onCreate reads the argument. It then decides the layout, the
     * title, map-object clickability, the bottom inset and back handling.
     */
    private int selectType = TYPE_SELECT_START;

    private View topContainer;
    private View bottomContainer;

    /**
     * 地图中心 POI
     */
    private View mPoiPanel;
    private TextView mPoiTitle;
    private TextView mPoiLatLng;
    private TextView mPoiCollect;
    /**
     * Set on every showPoi call, and cleared to null when the panel is hidden. The collect button
     * does nothing while it is null.
     */
    private MapObject mCurrPoi;
    private ImageView locationImage;

    /**
     * latitude  纬度
     */
    private String lat;
    /**
     * longitude  经度
     */
    private String lon;
    /**
     * Written by fillPoiData to choose the collect button's label, and not read anywhere else.
     */
    private boolean isExist;

    /**
     * Stores the mode in the fragment arguments rather than a field, so that onCreate can restore
     * it when the system recreates the fragment.
     */
    public static PoiSelectFragment newInstance(int selectType) {
        PoiSelectFragment fragment = new PoiSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("select_type", selectType);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // A bundle without the key gives 0, which matches no constant. The title then falls
            // through to the collection text, while the other checks take the non-collection
            // branch.
            selectType = arguments.getInt("select_type");
        }

        if (mMapActivity != null) {
            // Paired with setStatusIcon(false) in onDestroy.
            mMapActivity.setStatusIcon(true);
        }

        // Without this registration, MsgOnMapObjectActive never reaches showPoi and collection
        // mode cannot show a panel.
        registerMessageListener(messageListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_poi_select, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) findViewById(R.id.poi_select_title);
        topContainer = findViewById(R.id.poi_select_top_container);
        bottomContainer = findViewById(R.id.poi_select_bottom_container);
        locationImage = (ImageView) findViewById(R.id.locationImage);
        // Must run before the branch below, because the branch dereferences mPoiPanel.
        initPoiPanel();

        // Collection mode drops the OK/cancel bar and the centre marker and keeps the panel for
        // tapped objects. The other modes hide the panel and show the bar and marker.
        if (selectType == TYPE_SELECT_COLLECTION) {
            bottomContainer.setVisibility(View.GONE);
            locationImage.setVisibility(View.GONE);
        } else {
            bottomContainer.setVisibility(View.VISIBLE);
            locationImage.setVisibility(View.VISIBLE);
            mPoiPanel.setVisibility(View.GONE);
        }

        findViewById(R.id.poi_select_ok).setOnClickListener(this);
        findViewById(R.id.poi_select_cancel).setOnClickListener(this);

        // Start mode gives title_s and end mode gives title_e; every other value, including 0,
        // gives the collection title.
        title.setText(selectType == TYPE_SELECT_START ? R.string.poi_select_title_s
                : selectType == TYPE_SELECT_END ? R.string.poi_select_title_e : R.string.poi_select_title_collection);
    }

    /**
     * Binds the panel views and wires the collect button to onClick.
     */
    private void initPoiPanel() {
        mPoiPanel = findViewById(R.id.poi_select_panel);
        mPoiTitle = (TextView) findViewById(R.id.poi_select_collect_title);
        mPoiLatLng = (TextView) findViewById(R.id.poi_select_latlng);
        mPoiCollect = (TextView) findViewById(R.id.poi_select_collect);
        mPoiCollect.setOnClickListener(this);

        // hide the panel once it has been laid out
        mPoiPanel.post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs after onViewCreated returns, so in non-collection modes it
                // also replaces the GONE set there with INVISIBLE. INVISIBLE keeps the panel
                // measured, unlike GONE.
                mPoiPanel.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Acts only in collection mode. msg.obj is cast straight to MapObject, and a null object takes
     * showPoi's hide path.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onHandlerMsg(Message msg, MapActivity mapActivity) {
            switch (msg.what) {
                case R.id.MsgOnMapObjectActive:
                    if (selectType == TYPE_SELECT_COLLECTION) {
                        MapObject mapObject = (MapObject) msg.obj;
                        showPoi(mapObject);
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapActivity != null) {
            // Reverses the setStatusIcon(true) from onCreate, provided mMapActivity is still set.
            mMapActivity.setStatusIcon(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poi_select_ok:
                // Proceeds only when the native call returns exactly two values. The log reads
                // them as latitude and then longitude.
                double[] screenRectCenter = Framework.nativeGetScreenRectCenter();
                if (screenRectCenter != null && screenRectCenter.length == 2) {
                    String nameAndAddress = Framework.nativeGetNameAndAddress(screenRectCenter[0], screenRectCenter[1]);
                    Logger.i(TAG, "select point [lat: " + screenRectCenter[0] + ", lng: " + screenRectCenter[1] + ", address: " + nameAndAddress + "]");
                    // Closes the overlay before posting, so the selected point is delivered after
                    // this coverage is removed. The MapObject carries the resolved name and the
                    // centre coordinates.
                    popMapCoverage();// 关闭
                    sendMessage(R.id.MsgPoiSelected, new MapObject(1, nameAndAddress, "", "", screenRectCenter[0], screenRectCenter[1], null));
                }
                break;
            case R.id.poi_select_cancel:
                // 关闭
                popMapCoverage();
                break;
            case R.id.poi_select_collect:// 收藏
                // Toggling needs a current object, which only exists after showPoi has received
                // one.
                if (mCurrPoi != null) {
                    collection(mCurrPoi);
                }
                break;
        }
    }

    @Override
    protected int getVisibleTopHeight() {
        // The container's bottom edge in pixels is the part of the map hidden from the top.
        return topContainer.getBottom();
    }

    @Override
    protected int getVisibleBottomHeight() {
        // In collection mode the inset is the panel height while the panel is visible and 0 while
        // it is hidden. In the other modes it is always the height of the button bar.
        return selectType == TYPE_SELECT_COLLECTION ?
                (UiUtils.isVisible(mPoiPanel) ? mPoiPanel.getHeight() : 0)
                : bottomContainer.getHeight();
    }

    @Override
    public boolean mapObjectClickable() {
        // Map taps produce objects only in collection mode, which feeds the listener above.
        return selectType == TYPE_SELECT_COLLECTION;
    }

    /**
     * 是否显示收藏详情页面
     *
     * @param poi
     * @return true if the panel was shown or hidden by this call, false otherwise
     */
    private boolean showPoi(MapObject poi) {
        // Returns true only when this call starts a show or hide animation. For example, null
        // while the panel is hidden returns false. A new object while the panel is visible only
        // refills the panel and also returns false.
        mCurrPoi = poi;
        if (poi == null) {
            if (UiUtils.isVisible(mPoiPanel)) {
                UiUtils.hideViewToBottom(mPoiPanel, new UiUtils.AfterAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        updateMapWidget(true);
                    }
                });
                // Clears the map's native selection along with the panel, so the map and the panel
                // stay in step.
                Framework.nativeDeactivatePopup();
                return true;
            }
        } else {
            if (!UiUtils.isVisible(mPoiPanel)) {
                UiUtils.showViewFromBottom(mPoiPanel, new UiUtils.AfterAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        updateMapWidget(true);
                    }
                });

                // Filled while the show animation runs, so the panel's text is set before it
                // finishes sliding in.
                fillPoiData(poi);

                return true;
            } else {
                fillPoiData(poi);
            }
        }
        return false;
    }

    @Override
    public boolean onBackPress() {
        // Collection mode always closes the overlay, reopens POI search in collection mode and
        // consumes the back press.
        if (selectType == TYPE_SELECT_COLLECTION) {
            popMapCoverage();
            POISearchFragment.POISearch(mMapActivity, POISearchFragment.TYPE_COLLECTION);
        } else {
            // Otherwise, back first hides an open panel. If there is none, the decision goes to
            // the parent, and false is returned only when both decline.
            if (!showPoi(null) && !super.onBackPress()) {
                return false;
            }
        }
        return true;
    }

    private void fillPoiData(MapObject poi) {
        if (poi != null) {
            // If the native formatter does not return two strings, lat and lon keep the values
            // from the previous call.
            String[] latLon = Framework.nativeFormatLatLonToArr(poi.getLat(), poi.getLon(), false);
            if (latLon.length == 2) {
                lat = String.format(Locale.US, "%1$s", latLon[0]);
                lon = String.format(Locale.US, "%1$s", latLon[1]);
            }
            // Only the longitude is rounded, to five places half-up, for example 116.3974567 to
            // 116.39746. BigDecimal(double) starts from the double's exact binary value.
            double dLon = DensityUtil.stringToDouble(lon);
            BigDecimal b = new BigDecimal(dLon);
            dLon = b.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
            lon = DensityUtil.doubleToString(dLon);
            // The lookup uses the same lat and rounded lon keys that collection stores, so the
            // label shows the saved state.
            isExist = MyCollectionObject.selectCollection(lat, lon);
            if (isExist) {
                mPoiCollect.setText(getString(R.string.already_collection));
                mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);
            } else {
                mPoiCollect.setText(getString(R.string.collect));
                mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
            }
            mPoiTitle.setText(MapHelper.formatMapObjectName(poi));
            if (latLon.length == 2) {
                // Shows the formatted latitude next to the rounded longitude, not the raw second
                // value.
                mPoiLatLng.setText(String.format(Locale.US, "%1$s - %2$s", latLon[0], lon));
            }
        }
    }

    /**
     * 收藏地图POI点
     * 1.如果该收藏点未收藏，执行保存本地数据库操作；已收藏则删除
     * <p/>
     * 2.与服务器同步数据
     *
     * @param mapObject
     */
    public void collection(MapObject mapObject) {
        // Uses the same normalisation as fillPoiData, so the lookup matches rows saved by this
        // method.
        String[] latLon = Framework.nativeFormatLatLonToArr(mapObject.getLat(), mapObject.getLon(), false);
        if (latLon.length == 2) {
            lat = String.format(Locale.US, "%1$s", latLon[0]);
            lon = String.format(Locale.US, "%1$s", latLon[1]);
        }
        double dLon = DensityUtil.stringToDouble(lon);
        BigDecimal b = new BigDecimal(dLon);
        dLon = b.setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue();
        lon = DensityUtil.doubleToString(dLon);
        MyCollectionObject exist = MyCollectionObject.selectCollectionByLat(lat, lon);
        // An existing row means the point is already a favourite, so this branch removes it. The
        // else branch adds it.
        if (exist != null) {
            boolean result = MyCollectionObject.deleteCollection(exist.getLatitude(), exist.getLongitude());//删除本地数据
            // The button, the toast and the bookmark removal run only if the local delete
            // succeeded.
            if (result) {
                mPoiCollect.setText(mMapActivity.getResources().getString(R.string.collect));
                mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
                DensityUtil.showCollectionToast(mMapActivity, getString(R.string.cancel_collection), false);
                //地图书签也删除
                Framework.nativeDeleteBookmarkFromMapObject();
            } else {
                Utils.toast(mMapActivity, getString(R.string.cancel_collection_fail));
            }
            // The server delete is sent whatever the local result was, and all its callbacks
            // ignore the outcome.
            MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
            myCollectionModel.deleteCollection(exist.getProfileNo(), exist.getServerId(), new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(Boolean aBoolean) {

                }
            });
        } else {
            // The native bookmark is added before the database row is built.
            BookmarkManager.INSTANCE.nativeAddBookmarkToLastEditedCategory(mapObject.getTitle(), mapObject.getLat(), mapObject.getLon());
            // 保存数据库
            final MyCollectionObject myCollectionObject = new MyCollectionObject();
            myCollectionObject.setTitle(mapObject.getTitle());
            myCollectionObject.setLongitude(lon);
            myCollectionObject.setLatitude(lat);

            // The category stays at the default unless the subtitle is non-empty and CategoryMap
            // has a matching value. In that case the first match's id is used.
            int categoryType = MyCollectionObject.CATEGORY_DEFAULT;
            if (!TextUtils.isEmpty(mapObject.getSubtitle())) {
                List<CategoryMap> categoryMaps = CategoryMap.queryByValue(mapObject.getSubtitle());
                if (categoryMaps.size() > 0) {
                    categoryType = categoryMaps.get(0).getCategoryId();
                }
            }

            myCollectionObject.setCategoryType(categoryType);
            myCollectionObject.setSubtitle(mapObject.getSubtitle());
            myCollectionObject.setProfileNo(App.get().getLoginUser().getProfileNo());
            // The row is saved as unsynchronised and is uploaded only when a network connection is
            // present.
            myCollectionObject.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);
            MyCollectionObject.saveCollection(myCollectionObject);

            mPoiCollect.setText(getString(R.string.already_collection));
            mPoiCollect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);
            DensityUtil.showCollectionToast(getActivity(), getString(R.string.already_collection), true);

            if (NetworkUtil.isNetworkConnected()) {
                MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
                myCollectionModel.uploadCollection(myCollectionObject, new Subscriber<MyCollectionObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(MyCollectionObject myCollectionObject) {
                        // This parameter hides the outer variable, so the object saved here is the
                        // one the upload returns.
                        myCollectionObject.save();
                    }
                });
            }
        }

        // Hides the panel and clears the native popup before the overlay is closed.
        showPoi(null);

        popMapCoverage();// 关闭
        try {
            // Blocks the calling thread for 200 ms before the task is queued.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The task calls getActivity() when it runs. startActivities puts MyCollectionActivity on
        // top, and going back from it lands on MyInformationActivity.
        mMapActivity.addTask(new MapActivity.MapTask() {
            @Override
            public void run() {
                Intent[] intents = new Intent[]{
                        new Intent(getActivity(), MyInformationActivity.class),
                        new Intent(getActivity(), MyCollectionActivity.class)
                };
                getActivity().startActivities(intents);
            }
        });
    }
}
