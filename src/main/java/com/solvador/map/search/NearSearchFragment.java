/*
 * A map overlay for searching nearby places: the user types a query or taps a category, and the
 * on-device SearchEngine reports results back through the NativeSearchListener callbacks. For a
 * typed query, the engine results fill the result list, and a network search for the chosen area
 * then appends online places below them, ten at a time. A category tap sets categoryMode, which
 * sends the engine results straight to the map instead of the list. The last location fix, tracked
 * while the fragment is resumed, is passed to the engine search and used for the distance text of
 * each network result. A picked result goes to the map activity as a message, and then the overlay
 * closes.
 */
package com.solvador.map.search;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.base.BaseMapCoverage;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.Logger;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.AreaChooseDialog;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.maps.search.NativeSearchListener;
import com.ralvalor.lib.maps.search.SearchEngine;
import com.ralvalor.lib.maps.search.SearchRecents;
import com.ralvalor.lib.maps.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 搜索页面
 */
public class NearSearchFragment extends BaseMapCoverage implements View.OnClickListener, TextWatcher, NativeSearchListener, DialogInterface.OnCancelListener {

    private static final String TAG = "NearSearchFragment";
    private EditText searchInput;
    private ListView historyList;
    /**
     * 历史记录list脚部view
     * <p>
     * 清除历史记录
     */
    private View historyFooter;
    private SearchHistoryAdapter historyAdapter;
    private ListView resultList;
    private SearchResultAdapter resultAdapter;
    private View searchNone;
    /**
     * 当前搜索位置信息
     */
    private LastPosition mLastPosition;
    /**
     * Set true only when SearchEngine.search accepts a query; onResultsEnd does nothing unless it
     * is set, and onSearchEnd clears it.
     */
    private boolean mRunSearching = false;
    /**
     * Set by searchCategory before the search starts, so that onResultsUpdate sends the results to
     * the map; onSearchEnd clears it again.
     */
    private boolean categoryMode = false;
    /**
     * nanoTime of the latest engine search; showAllResultsOnMap passes the same value to
     * searchInteractive.
     */
    private long mLastQueryTimestamp;
    /**
     * Category query strings; indexes 0 to 7 match the order of the category buttons handled in
     * onClick.
     */
    private String[] searchCategories;
    /**
     * Label of the last tapped category button, sent as the "search" extra of the category-result
     * message.
     */
    private String searchQuery;
    /**
     * 所在区域布局
     */
    private LinearLayout ll_chosearea;
    /**
     * 区域名称
     */
    private TextView tv_areaname;
    /**
     * 选择的国家地区,用作查找搜索用
     */
    private CountryItem selectCountryItem;
    /**
     * 网络搜索加载更多时显示的文本
     */
    private TextView tv_loadfooter;
    /**
     * True from the start of a network request until its onNext or onError runs on the main
     * thread; load-more taps are ignored meanwhile.
     */
    private boolean isLoading = false;

    private boolean isNullResult = false;
    /**
     * Network request subscription, unsubscribed in onDestroyView so its callbacks stop touching
     * the views.
     */
    private Subscription netSubscription;

    /**
     * Static, and replaced on every onCreateView, so the newest fragment's handler wins; it also
     * runs the delayed load-more task.
     */
    public static Handler handler;
    /**
     * Network results not yet shown; getNetData fills it on the io thread, and loadMoreNetData
     * takes the first ten and keeps the rest as a subList of the previous list.
     */
    List<SearchResult> list = new ArrayList<>();

    /**
     * Static; each category tap sets it, and it is sent as arg1 of the category-result message.
     */
    public static int categoryType = MyCollectionObject.CATEGORY_DEFAULT;


    /**
     * 弹出搜索，并添加到Activity中
     *
     * @param mapActivity Activity
     * @return SearchFragment
     */
    public static NearSearchFragment NearSearch(MapActivity mapActivity) {
        // Arguments are an empty bundle; the overlay slides in from the bottom.
        NearSearchFragment fragment = new NearSearchFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        mapActivity.addMapCoverage(fragment, R.anim.abc_slide_in_bottom, 0);
        return fragment;
    }


    @Override
    protected boolean needShowMap() {
        return false;
    }

    /**
     * 显示动作
     */
    TranslateAnimation mShowAction;

    /**
     * 隐藏动作
     */
    TranslateAnimation mHiddenAction;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new LastPosition has valid false, so searches made before the first location fix carry
        // no position.
        mLastPosition = new LastPosition();
        searchCategories = getResources().getStringArray(R.array.search_category_name_ids);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //设置显示移动动画
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
        // The show animation slides the load-more footer up from one own height below to its
        // place; the hide animation does the reverse; each lasts 300 ms.
        mShowAction.setDuration(300);
        //隐藏移动动画
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.0f);
        mHiddenAction.setDuration(300);

        // Message code 0x01 closes the search overlay; other codes are ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0x01:
                        closeSearch();
                        break;
                }
            }
        };
        return inflater.inflate(R.layout.fragment_near_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchInput = (EditText) findViewById(R.id.near_search_input);
        historyList = (ListView) findViewById(R.id.near_search_history_list);
        resultList = (ListView) findViewById(R.id.near_search_result_list);
        searchNone = findViewById(R.id.near_search_none);
        ll_chosearea = (LinearLayout) findViewById(R.id.ll_chosearea);
        tv_areaname = (TextView) findViewById(R.id.tv_areaname);
        tv_loadfooter = (TextView) findViewById(R.id.tv_loadfooter);//加载更多布局

        ll_chosearea.setOnClickListener(this);

        findViewById(R.id.near_cancel_btn).setOnClickListener(this);
        searchInput.addTextChangedListener(this);
        // On the keyboard search key, an empty query shows the history and a non-empty one shows
        // the result list; doSearch runs in both cases, and returning false keeps the editor's
        // default handling.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    final String key = getQuery();
                    searchNone.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(key)) {
                        historyList.setVisibility(View.VISIBLE);
                        resultList.setVisibility(View.GONE);
                    } else {
                        historyList.setVisibility(View.GONE);
                        resultList.setVisibility(View.VISIBLE);
                    }
                    doSearch(key);
                }
                return false;
            }
        });

        // The header holds the category buttons and the "my collection" entry, all routed to
        // onClick; because the header takes list positions, the history click handler subtracts
        // it.
        final View header = getActivity().getLayoutInflater().inflate(R.layout.near_search_list_header, historyList, false);
        header.findViewById(R.id.near_search_poi_type_food).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_scenic).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_shopping).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_hotel).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_bank).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_hospital).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_park).setOnClickListener(this);
        header.findViewById(R.id.near_search_poi_type_gas_station).setOnClickListener(this);
        header.findViewById(R.id.near_search_my_collect).setOnClickListener(this);
        historyList.addHeaderView(header);
        // Tapping the footer asks for confirmation, then clears the stored recents and redraws the
        // list, which also hides the footer.
        historyFooter = mMapActivity.getLayoutInflater().inflate(R.layout.history_list_footer, historyList, false);
        historyList.addFooterView(historyFooter);//底部
        historyFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_prompt).setMessage(R.string.clear_history_confirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SearchRecents.clear();
                                refreshHistoryList();
                            }
                        }).create().show();
            }
        });
        historyAdapter = new SearchHistoryAdapter(getActivity());
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    /**
                     * 如果有多个或有一个header，就减去header个数
                     */
                    if ((position - historyList.getHeaderViewsCount()) > -1) {
                        String history = historyAdapter.getItem(position - historyList.getHeaderViewsCount());
                        if (!TextUtils.isEmpty(history)) {
                            searchInput.setText(history);
                            searchInput.setSelection(history.length());
                        }
                    }

                } catch (Exception e) {

                }
            }
        });
        // Posted so the footer has been laid out and has a height before refreshHistoryList uses
        // that height to hide it.
        historyFooter.post(new Runnable() {
            @Override
            public void run() {
                refreshHistoryList();
            }
        });
        resultAdapter = new SearchResultAdapter(getActivity());
        resultList.setAdapter(resultAdapter);
        //listView 每项点击监听事件
        resultList.setOnItemClickListener(resultOnItemClickListener);
        // The engine listener registered here is removed in onDestroy, not in onDestroyView.
        InputHelper.showSoftInput(searchInput);
        SearchEngine.INSTANCE.addListener(this);
        // Without a current country, selectCountryItem stays null, and getNetData then ends the
        // search with no network request.
        if (App.mCurrentCountry != null) {
            selectCountryItem = App.mCurrentCountry;
            Log.e(TAG + "-3->>", App.mCurrentCountry.topmostParentId + "-" + App.mCurrentCountry.topmostParentName);
            setTopmostAreaName(selectCountryItem);
        } else {
            tv_areaname.setText("未知");
        }
        tv_loadfooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while the network request runs: the io thread is still adding to the
                // list, and the request's end shows its first page.
                if (isLoading) {
                    return;
                }
                tv_loadfooter.setText("正在加载更多结果...");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreNetData();
                    }
                }, 1000);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Location updates refresh mLastPosition only between onResume and onPause.
        LocationHelper.INSTANCE.addLocationListener(mLocationListener, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocationHelper.INSTANCE.removeLocationListener(mLocationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (netSubscription != null) {
            netSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SearchEngine.INSTANCE.removeListener(this);
    }

    /**
     * With no recents, a top padding of minus the footer height pulls the footer out of view; for
     * example a 120 px footer gets padding -120. Before layout the height is 0, so nothing would
     * be hidden.
     */
    private void refreshHistoryList() {
        final List<String> recents = SearchRecents.getRecent();
        final int pad = recents.isEmpty() ? -historyFooter.getHeight() : 0;
        historyFooter.setPadding(0, pad, 0, 0);
        historyAdapter.update(recents, true);
    }

    /**
     * Trimmed, so input made only of spaces counts as an empty query.
     */
    private String getQuery() {
        return searchInput.getText().toString().trim();
    }

    /**
     * Skipped when the fragment is detached. The progress dialog opens only when the engine
     * accepts the search; cancelling it reaches onCancel and stopSearch. The position is sent with
     * its valid flag, so lat and lon count only once a fix arrived.
     */
    private void doSearch(String query) {
        if (isAdded()) {
            mLastQueryTimestamp = System.nanoTime();
            Logger.i(TAG, "valid = " + mLastPosition.valid + " " + mLastPosition.lat + " " + mLastPosition.lon);
            if (SearchEngine.search(query, mLastQueryTimestamp, true, mLastPosition.valid, mLastPosition.lat, mLastPosition.lon)) {
                showProgress(R.string.searching, this);
                mRunSearching = true;
            }
        }
    }

    /**
     * Cancels both the API call and the engine search, then runs the usual end-of-search cleanup.
     */
    private void stopSearch() {
        SearchEngine.cancelApiCall();
        SearchEngine.cancelSearch();
        onSearchEnd();
    }

    /**
     * Called when the network search ends, when no area is chosen, after category results and on
     * cancel. In category mode it only clears the mode. Otherwise an empty adapter with a
     * non-empty query swaps the list for the "no results" view.
     */
    private void onSearchEnd() {
        mRunSearching = false;
        closeProgressDialog();
        if (categoryMode) {
            categoryMode = false;
        } else if (resultAdapter.isEmpty()) {
            if (!TextUtils.isEmpty(getQuery())) {
                resultList.setVisibility(View.GONE);
                searchNone.setVisibility(View.VISIBLE);//显示暂无结果
            }
        }
    }

    @Override
    public void onResultsUpdate(SearchResult[] results, long timestamp) {
        if (isAdded()) {
            // In category mode, results go straight to the map. An empty or null batch does not
            // end the search; onResultsEnd does when no batch had results.
            if (categoryMode) {
                if (results != null && results.length != 0) {
                    showAllResultsOnMap(results);
                    onSearchEnd();
                }
            } else {
                resultAdapter.update(results, true);
                for (int i = 0; i < results.length; i++) {
                    Log.e("result--", results[i].toString());
                }
                loadNetNearSearch();//网络搜索
            }
        }
    }

    private void loadNetNearSearch() {
        getNetData();
    }

    @Override
    public void onResultsEnd(long timestamp) {
        // Closes the dialog only when a search from this fragment was started and the view is
        // still attached. A category search that showed nothing on the map ends here.
        if (mRunSearching && isAdded()) {
            if (categoryMode) {
                onSearchEnd();
            } else {
                // Outside category mode only the dialog closes here; the network request's end
                // runs onSearchEnd.
                closeProgressDialog();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        stopSearch();
    }

    private void closeSearch() {
        Statistics.onEvent(Statistics.EventNear_Cancel);
        InputHelper.hideSoftInput(searchInput);
        popMapCoverage();
    }

    /**
     * 开始网络搜索数据
     */
    private void getNetData() {
        // The footer's visibility works as the guard: a request starts only while it is hidden,
        // and it stays visible until loadMoreNetData has no more than ten results left to show.
        if (selectCountryItem == null) {
            onSearchEnd();
        } else {
            if (tv_loadfooter.getVisibility() != View.VISIBLE) {
                tv_loadfooter.startAnimation(mShowAction);
                tv_loadfooter.setVisibility(View.VISIBLE);
                list.clear();
                tv_loadfooter.setText("正在加载更多结果...");
                Log.e("selectCountry---", selectCountryItem.id + "--" + selectCountryItem.topmostParentId);
                String countryid = "";
                // The network search uses the lowercased topmost parent id and falls back to the
                // area's own id; a region with a parent is therefore searched by its parent's id.
                if (selectCountryItem.topmostParentId == null) {
                    countryid = selectCountryItem.id.toLowerCase();
                } else {
                    countryid = selectCountryItem.topmostParentId.toLowerCase();
                }
                isLoading = true;
                Call call = BaseHttpClient.getNetData(getActivity(), getQuery(), countryid);
                // Parsing runs on the io thread. The response is expected to have a "result" flag,
                // then data.features, each with place_name, text and center as [lon, lat]. Entries
                // go straight into list, which is also returned. A JSONException stops at the
                // failing feature but keeps those already added.
                netSubscription = Observable.create(new NetSubscribe(call)).subscribeOn(Schedulers.io()).map(new Func1<String, List<SearchResult>>() {
                    @Override
                    public List<SearchResult> call(String s) {
                        Log.e("ssssssss", s);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(s);
                            if (JsonUtil.getBooleanValue("result", jsonObject)) {
                                jsonObject = jsonObject.getJSONObject("data");
                                Log.e("jsonObject--", jsonObject.toString());
                                JSONArray jsonArray = jsonObject.getJSONArray("features");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject node = jsonArray.getJSONObject(i);
                                    String place_name = node.getString("place_name");
                                    String text = node.getString("text");
                                    JSONArray center = node.getJSONArray("center");
                                    double lon = center.getDouble(0);
                                    double lat = center.getDouble(1);
                                    SearchResult searchResult = new SearchResult();
                                    searchResult.lon = lon;
                                    searchResult.lat = lat;
                                    searchResult.name = text;
                                    // Type 2 marks network places; the result click handler checks
                                    // for it.
                                    searchResult.type = 2;//2:网络poi数据
                                    searchResult.suggestion = null;
                                    searchResult.highlightRanges = new int[0];
                                    // Measured from the last fix; before any fix, lat and lon are
                                    // both 0 and the distance is from that point.
                                    String distance = getDistanceTwoPointBetween(mLastPosition.lat, mLastPosition.lon, searchResult.lat, searchResult.lon);
                                    searchResult.description = new SearchResult.Description("", place_name, distance, "", 3, 0);
                                    Log.e("resutlt-distance", distance + "");
                                    list.add(searchResult);
                                }
                            } else {
                                String errorNode = jsonObject.getJSONObject("error").toString();
                                Log.e("errorNode---", errorNode + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return list;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<List<SearchResult>>() {
                    @Override
                    public void onCompleted() {
                        Log.e("onCompleted", "onError");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("xxxxxxxxonError", e.toString());
                        // Success and failure end the same way: the first page of whatever was
                        // parsed is shown, then the search is ended.
                        isLoading = false;
                        loadMoreNetData();
                        onSearchEnd();
                    }

                    @Override
                    public void onNext(List<SearchResult> s) {
                        isLoading = false;
                        loadMoreNetData();
                        onSearchEnd();
                    }
                });
            }

        }
    }

    /**
     * 加载更多
     */

    private void loadMoreNetData() {
        // The adapter calls here pass false and add to the rows already shown. For example, with
        // 23 pending results the first call shows 10 and keeps 13, the next shows 10 and keeps 3,
        // and the third shows 3 and hides the footer.
        if (list.size() <= 10) {
            resultAdapter.update(list, false);
            if (tv_loadfooter.getVisibility() == View.VISIBLE) {
                tv_loadfooter.startAnimation(mHiddenAction);
                tv_loadfooter.setVisibility(View.GONE);
            }
        } else {
            resultAdapter.update(list.subList(0, 10), false);
            list = list.subList(10, list.size());
            tv_loadfooter.setText("加载更多");
        }

    }

    /**
     * Great-circle distance by the haversine formula with an earth radius of 6378137 m, formatted
     * in metres below 1000 and otherwise in kilometres.
     */
    private String getDistanceTwoPointBetween(double lat_a, double lng_a, double lat_b, double lng_b) {
        double EARTH_RADIUS = 6378137.0;
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round gives a long, and the integer division by 10000 cuts to whole metres:
        // 1234.5678 becomes 12345678 / 10000 = 1234.
        s = Math.round(s * 10000) / 10000;
        if (s < 1000) {
            return s + "m";
        } else {
            s = s / 1000;
            // Rounds to one decimal place: 1234 m gives 1.234, Math.round(12.34) = 12, and the
            // result is "1.2km"; 850 m gives "850.0m".
            s = ((double) Math.round(s * 10)) / 10;
            return s + "km";
        }
    }

    /**
     * Names longer than three characters are cut to their first three plus "...", for example
     * "Germany" becomes "Ger..."; a null name shows an empty label.
     */
    public void setAreaName(CountryItem area) {
        String selectName = "";
        if (area.name != null) {
            if (area.name.length() > 3) {
                selectName = area.name.substring(0, 3) + "...";
            } else {
                selectName = area.name;
            }
        }
        tv_areaname.setText(selectName);
    }

    /**
     * Prefers the topmost parent's name and falls back to the area's own name, shortened the same
     * way as in setAreaName.
     */
    public void setTopmostAreaName(CountryItem area) {
        String selectName = "";
        if (area.topmostParentName == null) {//如果name为空
            if (area.name != null) {
                if (area.name.length() > 3) {
                    selectName = area.name.substring(0, 3) + "...";
                } else {
                    selectName = area.name;
                }
            }
        } else {
            if (area.topmostParentName.length() > 3) {
                selectName = area.topmostParentName.substring(0, 3) + "...";
            } else {
                selectName = area.topmostParentName;
            }
        }
        tv_areaname.setText(selectName);
    }

    private void showCountryChooseDialog() {
        // The chosen area replaces selectCountryItem, so the next network search uses its id.
        AreaChooseDialog areaChooseDialog = new AreaChooseDialog(getContext());
        areaChooseDialog.setOnAreaChooseListener(new AreaChooseDialog.OnAreaChooseListener() {
            @Override
            public void onAreaChoose(CountryItem area) {
                selectCountryItem = area;
                Log.e("xxx", selectCountryItem.id + "---" + selectCountryItem.topmostParentId);
                // After a choice in the dialog, only the area's own name is shown, unlike
                // setTopmostAreaName used at start-up.
                setAreaName(area);
            }
        });
        areaChooseDialog.show();
    }

    /**
     * 我的收藏被点击，响应此事件
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on an OK result from the collection screen. The map zooms to the saved point
        // at level 17 at once, while closing the overlay and sending MsgShowCollection are queued
        // as a map task.
        if (resultCode == Activity.RESULT_OK && requestCode == MyCollectionActivity.REQUEST_CODE_COLLECTION) {
            MapObject object = data.getParcelableExtra("map_object");
            data.getIntExtra("point", 0);
            Framework.nativeZoomToPoint(object.getLat(), object.getLon(), 17, true);
            mMapActivity.addTask(new MapActivity.MapTask() {
                @Override
                public void run() {
                    popMapCoverage();
                    sendMessage(R.id.MsgShowCollection, object);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Each category case first calls searchCategory, which sets categoryMode and puts the
        // category text in the input, then runs doSearch. That order makes the search use the
        // category string and sends its results to the map.
        switch (v.getId()) {
            case R.id.near_cancel_btn:
                closeSearch();
                break;
            case R.id.near_search_poi_type_food:
                searchCategory(0, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_FOOD;
                Statistics.onEvent(Statistics.EventNear_Food);
                doSearch();
                break;
            case R.id.near_search_poi_type_scenic:
                searchCategory(1, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_SCENIC_SPOT;
                Statistics.onEvent(Statistics.EventNear_Scenic);
                doSearch();
                break;
            case R.id.near_search_poi_type_shopping:
                searchCategory(2, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_SHOPPING;
                Statistics.onEvent(Statistics.EventNear_Shopping);
                doSearch();
                break;
            case R.id.near_search_poi_type_hotel:
                searchCategory(3, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_HOTEL;
                Statistics.onEvent(Statistics.EventNear_Hotel);
                doSearch();
                break;
            case R.id.near_search_poi_type_bank:
                searchCategory(4, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_BANK;
                Statistics.onEvent(Statistics.EventNear_Bank);
                doSearch();
                break;
            case R.id.near_search_poi_type_hospital:
                searchCategory(5, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_HOSPITAL;
                Statistics.onEvent(Statistics.EventNear_Hospital);
                doSearch();
                break;
            case R.id.near_search_poi_type_park:
                searchCategory(6, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_PARK;
                Statistics.onEvent(Statistics.EventNear_Park);
                doSearch();
                break;
            case R.id.near_search_poi_type_gas_station:
                searchCategory(7, ((TextView) v).getText().toString());
                categoryType = MyCollectionObject.CATEGORY_GAS_STATION;
                Statistics.onEvent(Statistics.EventNear_Gas);
                doSearch();
                break;
            case R.id.near_search_my_collect:
                // The collection screen opens only for a logged-in user; otherwise a hint is shown
                // and the login screen opens, with no result expected back.
                if (App.get().isLogin()) {
                    Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
                    intent.putExtra(MyCollectionActivity.FRAGMENT_TO_COLLECTION, true);
                    startActivityForResult(intent, MyCollectionActivity.REQUEST_CODE_COLLECTION);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                } else {
                    App.get().showMessage(getString(R.string.toast_message_hint_login));
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
                }
                Statistics.onEvent(Statistics.EventNear_Collect);
                break;
            case R.id.ll_chosearea:
                showCountryChooseDialog();
                break;
        }
    }

    /**
     * Each fix overwrites the stored position and marks it valid.
     */
    private final LocationHelper.LocationListener mLocationListener = new LocationHelper.SimpleLocationListener() {
        @Override
        public void onLocationUpdated(Location l) {
            Log.e("onLocationUpdated->>>", l.getProvider());
            mLastPosition.set(l.getLatitude(), l.getLongitude());
        }
    };

    /**
     * valid stays false, with lat and lon at 0, until the first location update.
     */
    private static class LastPosition {
        boolean valid;
        double lat;
        double lon;

        public void set(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            valid = true;
        }
    }

    /**
     * The index picks the query string and the button label goes to searchQuery. Setting the input
     * text does not start a search; the caller's doSearch does.
     */
    private void searchCategory(int index, String type) {
        final String category = searchCategories[index];
        Logger.i(TAG, "search category: " + category);
        categoryMode = true;
        searchQuery = type;
        searchInput.setText(category);
    }

    /**
     * Same view switching as the keyboard search action, then a search with the current input.
     */
    private void doSearch() {
        final String key = getQuery();
        searchNone.setVisibility(View.GONE);
        if (TextUtils.isEmpty(key)) {
            historyList.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
        }
        doSearch(key);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Typing starts no search; searches come only from the search key and the category buttons.
     */
    @Override
    public void afterTextChanged(Editable s) {
        getQuery();
    }

    /**
     * Type 0 results only fill the input with their suggestion. Type 2 network places are recorded
     * in the recents, zoomed to at level 17 and stored in App.selectNetPoint, then sent as a
     * single-result message before the overlay closes. Any other type is an engine result.
     */
    private AdapterView.OnItemClickListener resultOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final SearchResult result = resultAdapter.getItem(position);
            Log.e("xxxxxx", result.lat + "---" + result.lon);
            if (result.type == 0) {
                searchInput.setText(result.suggestion);
            } else if (result.type == 2) {//线上网络poi数据
                final String key = getQuery();
                SearchRecents.add(key);
                historyAdapter.insert(0, key);//插入到历史数据
                Framework.nativeZoomToPoint(result.lat, result.lon, 17, true); //移动到此点
                SearchEngine.cancelApiCall();
                MapObject object = new MapObject(4, result.name, result.description.featureType, "",
                        result.lat, result.lon, "");
                object.isnetdata = true;
                App.selectNetPoint = object;
                Message msg = mMapActivity.getMsgHandler().obtainMessage(R.id.MsgSearchCategorySingleResult, object);
                Bundle data = new Bundle();
                data.putString("search", key);
                msg.setData(data);
                sendMessage(msg);
                closeSearch();
            } else {
                showSingleResultOnMap(result, position);
            }
        }

    };

    /**
     * The query is saved to the recents and put at the top of the history. The list position is
     * passed as the engine's result index, which works only while engine results come before the
     * network rows in the adapter.
     */
    void showSingleResultOnMap(SearchResult result, int resultIndex) {
        final String key = getQuery();
        SearchRecents.add(key);
        historyAdapter.insert(0, key);//插入到历史数据
        SearchEngine.cancelApiCall();
        SearchEngine.showResult(resultIndex);
        processSelected(result, key);
    }

    /**
     * Unlike a single pick, the query only goes into the history shown on screen and not into the
     * stored recents. The query runs again interactively with the same timestamp and all results
     * go on the map. After the overlay closes, the results array is sent with categoryType as arg1
     * and searchQuery in the bundle.
     */
    void showAllResultsOnMap(SearchResult[] result) {
        final String key = getQuery();
        historyAdapter.insert(0, key);//插入到历史数据
        SearchEngine.searchInteractive(key, mLastQueryTimestamp, false);
        SearchEngine.showAllResults(key);
        closeSearch();
        Message msg = mMapActivity.getMsgHandler().obtainMessage(R.id.MsgSearchCategoryResult, categoryType, 0, result);
        Bundle data = new Bundle();
        data.putString("search", searchQuery);
        msg.setData(data);
        sendMessage(msg);
    }

    /**
     * Builds the map object from the result, zooms to it at level 17, sends it with the query
     * under "search", then closes the overlay.
     */
    private void processSelected(SearchResult result, String key) {
        MapObject object = new MapObject(4, result.name, result.description.featureType, "",
                result.lat, result.lon, "");
        Framework.nativeZoomToPoint(result.lat, result.lon, 17, true); //移动到此点
        Message msg = mMapActivity.getMsgHandler().obtainMessage(R.id.MsgSearchCategorySingleResult, object);
        Bundle data = new Bundle();
        data.putString("search", key);
        msg.setData(data);
        sendMessage(msg);
        closeSearch();
    }
}
