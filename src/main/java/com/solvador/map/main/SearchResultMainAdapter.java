/*
 * Binds search results to list rows showing a name, formatted coordinates, and go-from, go-here
 * and collect controls. Go-from and go-here convert the row's result to a MapObject and hand it to
 * MainFragment. The collect button zooms to the point and requires a logged-in user. It then looks
 * the point up in the local collection store by formatted latitude and rounded longitude: a match
 * is removed from bookmarks, the store and the server. Otherwise a bookmark and an unsynchronised
 * local record are added and uploaded when the network is up. getView and collection must build
 * coordinate strings the same way, since those strings are the lookup key.
 */
package com.solvador.map.main;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.net.NetworkUtil;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.Bookmark;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.search.SearchResult;
import com.ralvalor.lib.util.Utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;

public class SearchResultMainAdapter extends BaseListAdapter<SearchResult> {
    private MainFragment mainFragment;
    /**
     * Category of the current search, set by SearchResultController and written into each
     * collection created from these rows.
     */
    private int collectionCategoryType;

    public void setCollectionCategoryType(int collectionCategoryType) {
        this.collectionCategoryType = collectionCategoryType;
    }

    /**
     * Used for the failure toast and for starting the login screen.
     */
    private Activity context;
    public SearchResultMainAdapter(MainFragment mainFragment, Activity context) {
        super(mainFragment.getActivity());
        this.mainFragment = mainFragment;
        this.context = context;
    }

    /**
     * One listener shared by all rows. The row position comes from the view tag, which getView
     * rewrites on every bind so a recycled row points at its current item.
     */
    private View.OnClickListener goHereClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            SearchResult result = getItem(position);

            MapObject point = convertToMapObject(result);
            mainFragment.goHere(point);
        }
    };

    private View.OnClickListener goFromClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            SearchResult result = getItem(position);
            MapObject point = convertToMapObject(result);
            mainFragment.goFrom(point);
        }
    };

    /**
     * Go-from and go-here listeners are attached only when a row is first inflated. The collect
     * listener is replaced on every bind because it captures this row's point and holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_main_search_result, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.item_main_poi_title);
            viewHolder.latLng = (TextView) convertView.findViewById(R.id.item_main_poi_latlng);
            viewHolder.goFrom = (TextView) convertView.findViewById(R.id.item_main_poi_go_from);
            viewHolder.collect = (TextView) convertView.findViewById(R.id.item_main_poi_collect);
            viewHolder.goHere = (ImageButton) convertView.findViewById(R.id.item_main_poi_go_here);
            viewHolder.goFrom.setOnClickListener(goFromClickListener);
            viewHolder.goHere.setOnClickListener(goHereClickListener);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        SearchResult result = getItem(position);
        String poiName = result.name;
        // An empty or null name falls back to the default point name.
        if (TextUtils.isEmpty(poiName))
            poiName = mContext.getString(R.string.point_name_default);
        viewHolder.title.setText(poiName);

        double lat = result.lat;
        double lon = result.lon;

        // The coordinate text is set only when formatting returns exactly two parts. The strings
        // go into the adapter fields, which the collection check below reads.
        String[] latLon = Framework.nativeFormatLatLonToArr(lat, lon, false);
        if (latLon.length == 2) {
            latitude = String.format(Locale.US, "%1$s", latLon[0]);
            longitude = String.format(Locale.US, "%1$s", latLon[1]);

            // Only the longitude is rounded, to five places half-up, exactly as collection() does,
            // so both build the same lookup key. For example, 116.4073963 becomes 116.40740 before
            // being turned back into text.
            double v = DensityUtil.stringToDouble(longitude);
            BigDecimal db = new BigDecimal(v);
            db = db.setScale(5,BigDecimal.ROUND_HALF_UP);
            longitude = DensityUtil.doubleToString(db.doubleValue());

            viewHolder.latLng.setText(String.format(Locale.US, "%1$s - %2$s", latitude, longitude));
        }

        final MapObject point = convertToMapObject(result);

        //是否已经收藏
        if (MyCollectionObject.selectCollection(latitude,longitude)) {
            viewHolder.collect.setText(mainFragment.getActivity().getString(R.string.already_collection));
            viewHolder.collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);
        } else {
            viewHolder.collect.setText(mainFragment.getActivity().getString(R.string.collect));
            viewHolder.collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
        }

        final ViewHolder holder = viewHolder;
        viewHolder.collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                collection(point,holder);
            }
        });


        // Refreshed on every bind because the shared go-from and go-here listeners read the
        // position from these tags.
        viewHolder.goFrom.setTag(position);
        viewHolder.collect.setTag(position);
        viewHolder.goHere.setTag(position);

        return convertView;
    }

    class ViewHolder {

        TextView title;
        TextView latLng;
        TextView goFrom;
        TextView collect;
        ImageButton goHere;
    }

    //地图中的一个定位点（类型 4）
    private MapObject convertToMapObject(SearchResult result) {
        // Builds the point from the name, feature type and coordinates, leaving the other text
        // fields empty. result.description must be non-null.
        return new MapObject(4, result.name, result.description.featureType, "", result.lat, result.lon, "");
    }

    /**
     * Coordinate strings of the row bound most recently, written by getView and read by its
     * collected-state check.
     */
    String latitude;
    String longitude;
    //收藏
    private void collection(MapObject point,ViewHolder viewHolder) {

        // The map zooms on every tap, before the login check, so even a logged-out tap moves it.
        Framework.nativeZoomToPoint(point.getLat(), point.getLon(), 17, true);

        String lat = "";
        String lon = "";
        //判断是否登录
        if (App.get().isLogin()) {
                //格式化经纬度
                String[] latLon = Framework.nativeFormatLatLonToArr(point.getLat(), point.getLon(), false);
                if (latLon.length == 2) {
                    lat = String.format(Locale.US, "%1$s", latLon[0]);
                    lon = String.format(Locale.US, "%1$s", latLon[1]);
                }
                //转换经纬度之后，将拖尾的0去掉
                double v = DensityUtil.stringToDouble(lon);
                BigDecimal db = new BigDecimal(v);
                db = db.setScale(5,BigDecimal.ROUND_HALF_UP);
                lon = DensityUtil.doubleToString(db.doubleValue());
                //根据经纬度查询具有唯一性的地址，若查询为空则点击执行为收藏，若非空则为取消收藏
                MyCollectionObject collected = MyCollectionObject.selectCollectionByLat(lat,lon);
                // Uses the same key as getView: the formatted latitude text plus the longitude
                // rounded to five places.
                if (collected != null) {
                    //为取消收藏
                    deleteCollection(collected,viewHolder);
                } else {//为收藏
                    //收藏到官方标记点集合
                    BookmarkManager.INSTANCE.nativeAddBookmarkToLastEditedCategory(point.getTitle(), point.getLat(), point.getLon());
                    //收藏到本地
                    MyCollectionObject collectionObject = new MyCollectionObject();
                    // The record stores the same strings used for lookup, so the next tap on this
                    // row finds it and takes the delete path.
                    collectionObject.setTitle(point.getTitle());
                    collectionObject.setLongitude(lon);
                    collectionObject.setLatitude(lat);

                    collectionObject.setCategoryType(collectionCategoryType);

                    collectionObject.setSubtitle(point.getSubtitle());
                    // getLoginUser is reached only after isLogin returned true.
                    collectionObject.setProfileNo(App.get().getLoginUser().getProfileNo());
                    //收藏时默认未同步
                    collectionObject.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);
                    MyCollectionObject.saveCollection(collectionObject);

                    //改变收藏图标
                    viewHolder.collect.setText(mainFragment.getActivity().getString(R.string.already_collection));
                    // The row is updated directly rather than through a data refresh, so only this
                    // holder changes.
                    viewHolder.collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_checked, 0, 0, 0);

                    DensityUtil.showCollectionToast(mainFragment.getActivity(), mainFragment.getActivity().getString(R.string.already_collection),true);
                    //同步到服务器
                    if (NetworkUtil.isNetworkConnected()) {
                        MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
                        // Runs only with a connection. onNext saves the object the upload emits,
                        // and onError ignores failures, so nothing here touches the local record
                        // then.
                        myCollectionModel.uploadCollection(collectionObject, new Subscriber<MyCollectionObject>() {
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
        } else {
            //提示去登录
            App.get().showMessage(context.getString(R.string.toast_message_hint_login));
            // Nothing here resumes the collect action after login; the user has to tap collect
            // again.
            context.startActivity(new Intent(context,LoginActivity.class));
            context.overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
        }
    }


    /**
     * 取消收藏
     */
    public void deleteCollection(MyCollectionObject objectCollection, ViewHolder viewHolder) {
        // Finds the bookmark by position: the index of this record's id among the user's ids
        // sorted descending, looked up in bookmark category 0. Ids [42, 17, 9] with id 17 give
        // index 1. This relies on category 0 listing bookmarks in that same order.
        List<Long> collectionIds = MyCollectionObject.getCollectionIdByProfileNoOrderDesc(App.get().getLoginUser().getProfileNo());
        int orderIndex = collectionIds.indexOf(objectCollection.getId());
        Bookmark bookmark = BookmarkManager.INSTANCE.getBookmark(0, orderIndex);
        //本地官方地图点集合删除
        BookmarkManager.INSTANCE.deleteBookmark(bookmark);
        //本地删除
        boolean delResult = MyCollectionObject.deleteCollection(objectCollection.getLatitude(), objectCollection.getLongitude());
        //是否删除成功
        if (delResult) {
            //更改收藏图标
            viewHolder.collect.setText(mainFragment.getActivity().getString(R.string.collect));
            viewHolder.collect.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_collection_uncheck, 0, 0, 0);
            //弹出toast提示框已取消收藏
            DensityUtil.showCollectionToast(mainFragment.getActivity(), mainFragment.getActivity().getString(R.string.cancel_collection),false);
        } else {
            // The bookmark has already been deleted at this point, even when the local delete
            // fails.
            Utils.toast(context, context.getString(R.string.cancel_collection_fail));
        }

        // The server delete runs whatever the local result and without a network check; a failed
        // request is told.
        MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
        myCollectionModel.deleteCollection(objectCollection.getProfileNo(), objectCollection.getServerId(), new Subscriber<Boolean>() {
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
}
