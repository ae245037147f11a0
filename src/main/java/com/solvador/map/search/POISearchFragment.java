/*
 * Lets the user find a place to use as a route start, a route destination or a new collection
 * entry. Pressing the search key sends the query to the native SearchEngine; each result update
 * fills the result list and starts a network search for the chosen country. The parsed network
 * results are then shown ten at a time through a load-more footer. Picking a result either sends a
 * MapObject back with sendMessage and pops this coverage or, in collection mode, saves it as a
 * local collection and bookmark. The latest location fix, the pending network list and the loading
 * flag are shared by the native search, the network pipeline and the click handlers.
 */
package com.solvador.map.search;

import android.app.Activity;
import android.content.Context;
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
import com.solvador.map.base.MessageListener;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.routing.PoiSelectFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.model.MyCollectionModel;
import com.solvador.map.user.model.MyCollectionModelImpl;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.util.net.NetworkUtil;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.AreaChooseDialog;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.location.LocationHelper;
import com.ralvalor.lib.maps.search.NativeSearchListener;
import com.ralvalor.lib.maps.search.SearchEngine;
import com.ralvalor.lib.maps.search.SearchRecents;
import com.ralvalor.lib.maps.search.SearchResult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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
 * The TextWatcher callbacks are all empty, so typing alone never searches. OnCancelListener is
 * passed to showProgress, so cancelling the progress dialog stops the running search.
 */
public class POISearchFragment extends BaseMapCoverage implements View.OnClickListener,
		TextWatcher, NativeSearchListener, DialogInterface.OnCancelListener {

	/**
	 * Passed through POISearch into the "search_type" argument; TYPE_START alone picks
	 * MsgSearchResultForStart in setPointToFinish, and every other value sends
	 * MsgSearchResultForEnd.
	 */
	public final static int TYPE_START = 1;
	public final static int TYPE_DESTINATION = 2;
	public final static int TYPE_COLLECTION = 3;

	private int searchType;

	/**
	 * valid stays false until the first location update; lat and lon are 0 until then.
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

	private EditText searchInput;
	private ListView searchResultList;
	private View searchNone;
	private LastPosition mLastPosition;
	/**
	 * System.nanoTime of the latest query, handed to SearchEngine.search as the query's timestamp.
	 */
	private long mLastQueryTimestamp;
	/**
	 * Set only when the engine accepts a query and cleared in onSearchEnd; onResultsEnd closes the
	 * progress dialog only while it is set.
	 */
	private boolean mRunSearching = false;
	private ListView historyList;
	private LinearLayout ll_chosearea;
	private TextView tv_areaname;

	SearchResultAdapter searchResultAdapter;
	SearchHistoryAdapter searchHistoryAdapter;

	private View historyFooter;
	/**
	 * Country the network search runs in; while null, getNetData ends the search without a
	 * request.
	 */
	private CountryItem selectCountryItem;

	/**
	 * Static and replaced on each onCreateView; a message with what 1 closes this search.
	 */
	public static Handler handler;
	private Context context;
	private TextView tv_loadfooter;
	/**
	 * Network results not yet shown; filled on the io thread and drained ten at a time by
	 * loadMoreNetData.
	 */
	List<SearchResult> list = new ArrayList<>();
	/**
	 * True from the start of a network request until its onNext or onError.
	 */
	private boolean isLoading = false;
	private Subscription netSubscription;
	/**
	 * Formatted coordinates of the last point given to collection, with lon rounded to five
	 * decimals; together they are the key of the duplicate check.
	 */
	private String lat;
	private String lon;

	/**
	 * The type goes into the arguments so onCreate can read it back when the fragment is
	 * recreated; collection mode enters with no slide-in animation.
	 */
	public static POISearchFragment POISearch(MapActivity mapActivity, int type) {
		POISearchFragment fragment = new POISearchFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("search_type", type);
		fragment.setArguments(bundle);

		mapActivity.addMapCoverage(fragment,
				type == TYPE_COLLECTION ? 0 : R.anim.abc_slide_in_bottom, 0);

		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needs the arguments set by POISearch; a fragment built any other way has none.
		searchType = getArguments().getInt("search_type");

		mLastPosition = new LastPosition();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
		context = getActivity();
		Log.e("xxxxxxx", "POISearchFragment");
		// Slides up from one own height below into place over 300 ms; mHiddenAction does the
		// reverse. Both are used only on the load-more footer.
		mShowAction = new TranslateAnimation( // 显现效果
                TranslateAnimation.RELATIVE_TO_SELF,
                0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f);
		mShowAction.setDuration(300);
		mHiddenAction = new TranslateAnimation( // 消失效果
                TranslateAnimation.RELATIVE_TO_SELF,
                0f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1f);
		mHiddenAction.setDuration(300);
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what){
					case 1:
						closeSearch();

						break;
				}
			}
		};
		return inflater.inflate(R.layout.fragment_poi_search, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		searchInput = (EditText)findViewById(R.id.poi_search_input);
		searchResultList = (ListView)findViewById(R.id.poi_search_result_list);
		searchNone = findViewById(R.id.poi_search_none);
		historyList = (ListView)findViewById(R.id.poi_search_history_list);
		ll_chosearea=(LinearLayout)findViewById(R.id.ll_chosearea);
		tv_areaname=(TextView)findViewById(R.id.tv_areaname);
		tv_loadfooter=(TextView)findViewById(R.id.tv_loadfooter);
		ll_chosearea.setOnClickListener(this);

		// The header offers my location, pick on map and my collection; collection mode hides the
		// first and last and the divider, leaving only pick on map.
		View historyHeader = mMapActivity.getLayoutInflater().inflate(R.layout.poi_search_list_header,
				historyList, false);

		if (searchType == TYPE_COLLECTION) {
			historyHeader.findViewById(R.id.poi_search_my_loc).setVisibility(View.GONE);
			historyHeader.findViewById(R.id.poi_search_my_collect).setVisibility(View.GONE);
			historyHeader.findViewById(R.id.poi_search_line).setVisibility(View.GONE);
		} else {
			historyHeader.findViewById(R.id.poi_search_my_loc).setVisibility(View.VISIBLE);
			historyHeader.findViewById(R.id.poi_search_my_collect).setVisibility(View.VISIBLE);
			historyHeader.findViewById(R.id.poi_search_line).setVisibility(View.VISIBLE);
		}

		historyHeader.findViewById(R.id.poi_search_my_loc).setOnClickListener(this);
		historyHeader.findViewById(R.id.poi_search_map_select).setOnClickListener(this);
		historyHeader.findViewById(R.id.poi_search_my_collect).setOnClickListener(this);

		historyList.addHeaderView(historyHeader);

		// The footer is the clear-history row; confirming the dialog clears SearchRecents and
		// rebuilds the list, which also hides the footer.
		historyFooter = mMapActivity.getLayoutInflater().inflate(R.layout.history_list_footer,
				historyList, false);
		historyList.addFooterView(historyFooter);
		historyFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setTitle(R.string.dialog_title_prompt)
						.setMessage(R.string.clear_history_confirm)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SearchRecents.clear();
								refreshHistoryList();
							}
						});
				builder.create().show();
			}
		});

		findViewById(R.id.poi_cancel_btn).setOnClickListener(this);

		searchInput.addTextChangedListener(this);
		searchInput.setHint(searchType == TYPE_START ? R.string.search_for_start
				: searchType == TYPE_DESTINATION ? R.string.search_for_destination
				: R.string.poi_select_title_collection);
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search key is handled. An empty query shows the history, yet doSearch
				// still runs with it. Returning false lets the editor's default action run as
				// well.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String key = getQuery();

					searchNone.setVisibility(View.GONE);
					if (TextUtils.isEmpty(key)) {
						historyList.setVisibility(View.VISIBLE);
						searchResultList.setVisibility(View.GONE);
					} else {
						historyList.setVisibility(View.GONE);
						searchResultList.setVisibility(View.VISIBLE);
					}
					doSearch(key);
				}
				return false;
			}
		});

		searchResultAdapter = new SearchResultAdapter(getActivity());
		searchResultList.setAdapter(searchResultAdapter);
		searchResultList.setOnItemClickListener(searchResultClickListener);

		searchHistoryAdapter = new SearchHistoryAdapter(getActivity());
		historyList.setAdapter(searchHistoryAdapter);
		historyList.setOnItemClickListener(historyClickListener);
		// Posted so the footer has been laid out and getHeight returns its real size when
		// refreshHistoryList hides it.
		historyFooter.post(new Runnable() {
			@Override
			public void run() {
				refreshHistoryList();
			}
		});

		InputHelper.showSoftInput(searchInput);
		// Engine listener added here is removed in onDestroy; the message listener relays
		// MsgPoiSelected to setPointToFinish.
		SearchEngine.INSTANCE.addListener(this);
		registerMessageListener(messageListener);
		// The app's current country preselects the search area; otherwise the label shows a
		// placeholder and network search is skipped until the user picks one.
		if (App.mCurrentCountry!=null){
			selectCountryItem=App.mCurrentCountry;
			Log.e("POISearchFragment-3->>",App.mCurrentCountry.topmostParentId+"-"+App.mCurrentCountry.topmostParentName);
			setTopmostAreaName(selectCountryItem);
		}else {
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
				// After a one-second delay, loadMoreNetData shows the next page of up to ten
				// network results.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMoreNetData();
					}
				},1000);
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Location updates arrive only while resumed; each one refreshes mLastPosition.
		LocationHelper.INSTANCE.addLocationListener(mLocationListener, true);
	}

	@Override
	public void onPause() {
		super.onPause();
		LocationHelper.INSTANCE.removeLocationListener(mLocationListener);
	}
	/**
	 * Hides the keyboard and pops this coverage after the point is sent, so the receiver gets it
	 * before the search view goes away.
	 */
	private void setPointToFinish(MapObject point) {
		sendMessage(this.searchType == TYPE_START ? R.id.MsgSearchResultForStart
				: R.id.MsgSearchResultForEnd, point);
		InputHelper.hideSoftInput(searchInput);
		popMapCoverage();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_chosearea:
				showCountryChooseDialog();
				break;
			case R.id.poi_cancel_btn:
				// onBackPress first runs and clears the static back listener, then the cancel is
				// counted.
				onBackPress();

				if (searchType == TYPE_COLLECTION)
					Statistics.onEvent(Statistics.EventCollectPOISearch_Cancel);
				else
					Statistics.onEvent(Statistics.EventPOISearch_Cancel);
				break;

			case R.id.poi_search_my_loc: {
				// Does nothing until a location fix has arrived; the statistic is recorded either
				// way.
				if (mLastPosition.valid) {
					MapObject point = new MapObject(3, getString(R.string.my_position), null, "", mLastPosition.lat, mLastPosition.lon, "");
					setPointToFinish(point);
				}

				Statistics.onEvent(Statistics.EventPOISearch_Loc);
				break;
			}

			case R.id.poi_search_map_select:
				InputHelper.hideSoftInput(searchInput);
				PoiSelectFragment fragment = PoiSelectFragment.newInstance(searchType == TYPE_START ? PoiSelectFragment.TYPE_SELECT_START
						: searchType == TYPE_DESTINATION ? PoiSelectFragment.TYPE_SELECT_END
						: PoiSelectFragment.TYPE_SELECT_COLLECTION);

				// In collection mode the search is popped first so the map picker replaces it; the
				// other modes keep the search beneath the picker.
				if (searchType == TYPE_COLLECTION) {
					popMapCoverage();
				}
				addMapCoverage(fragment, R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
				if (searchType == TYPE_COLLECTION)
					Statistics.onEvent(Statistics.EventCollectPOISearch_Choose);
				else
					Statistics.onEvent(Statistics.EventPOISearch_Choose);
				break;
			case R.id.poi_search_my_collect:
				// Needs a logged-in user; otherwise a toast and the login screen appear and the
				// search stays open.
				if (App.get().isLogin()) {
					Intent intent = new Intent(getActivity(), MyCollectionActivity.class);
					intent.putExtra(MyCollectionActivity.FRAGMENT_TO_COLLECTION, true);
					startActivityForResult(intent, MyCollectionActivity.REQUEST_CODE_COLLECTION);
				} else {
					App.get().showMessage(getString(R.string.toast_message_hint_login));
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
				}

				Statistics.onEvent(Statistics.EventPOISearch_Collection);
				break;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The collection screen returns a "map_object" and an int "point"; the map zooms to the
		// object at level 17, and the queued task shows it, finishes the search and passes point
		// to BookmarkManager.
		if (resultCode == Activity.RESULT_OK && requestCode == MyCollectionActivity.REQUEST_CODE_COLLECTION) {
			final MapObject object = data.getParcelableExtra("map_object");
			final int point = data.getIntExtra("point", 0);
			Framework.nativeZoomToPoint(object.getLat(), object.getLon(), 17, true);
			mMapActivity.addTask(new MapActivity.MapTask() {
				@Override
				public void run() {
					sendMessage(R.id.MsgShowCollection, object);
					setPointToFinish(object);
					BookmarkManager.INSTANCE.nativeShowBookmarkOnMap(0, point);
				}
			});
		}
	}

	private void refreshHistoryList() {
		List<String> history = SearchRecents.getRecent();
		// An empty history pulls the footer out of view with negative top padding equal to its
		// height, e.g. -48 for a 48 px footer; otherwise padding is reset to 0.
		final int footerOffset = history.isEmpty() ? -historyFooter.getHeight() : 0;
		historyFooter.setPadding(0, footerOffset, 0, 0);
		searchHistoryAdapter.update(history, true);
	}

	private String getQuery() {
		return searchInput.getText().toString().trim();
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
	 * Skipped when detached. The progress dialog appears only if the engine accepts the query,
	 * with this fragment as cancel listener so cancelling calls stopSearch.
	 */
	private void doSearch(String key) {
		if (isAdded()) {
			mLastQueryTimestamp = System.nanoTime();
			if (SearchEngine.search(key, mLastQueryTimestamp, true, this.mLastPosition.valid, this.mLastPosition.lat, this.mLastPosition.lon)) {
				showProgress(R.string.searching, this);
				mRunSearching = true;
			}
		}
	}

	/**
	 * Cancels both the API call and the native search, then resets the flag and dialog through
	 * onSearchEnd.
	 */
	private void stopSearch() {
		SearchEngine.cancelApiCall();
		SearchEngine.cancelSearch();
		onSearchEnd();
	}

	/**
	 * The no-results view is shown only for an empty adapter with a non-empty query; it is not
	 * hidden here, as the search key handler hides it before each search.
	 */
	private void onSearchEnd() {
		mRunSearching = false;
		closeProgressDialog();
		if (searchResultAdapter.isEmpty() && !TextUtils.isEmpty(getQuery())) {
			searchResultList.setVisibility(View.GONE);
			searchNone.setVisibility(View.VISIBLE);
		}
	}

	private final LocationHelper.LocationListener mLocationListener = new LocationHelper.SimpleLocationListener()
	{
		@Override
		public void onLocationUpdated(Location l)
		{
			mLastPosition.set(l.getLatitude(), l.getLongitude());
		}
	};


	private AdapterView.OnItemClickListener searchResultClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// Subtracts header views to map the list position to an adapter index; no headers are
			// added to this list, so the offset is 0.
			final SearchResult result = searchResultAdapter.getItem(position - searchResultList.getHeaderViewsCount());

			// Type 0 results are suggestions: they only replace the input text, and a new search
			// waits for the search key because the text callbacks are empty.
			if (result.type == 0)
				searchInput.setText(result.suggestion);
			else if(searchType == TYPE_COLLECTION)
				showSingleResultOnMap(result, position);
			else
			{

				//点地图搜索结果
				Log.e("xxxxx--xx",result.name);
				// The query goes to the stored recents and to the top of the shown history before
				// the point is returned.
				String query = getQuery();
				SearchRecents.add(query);
				searchHistoryAdapter.insert(0, query);

				MapObject point = new MapObject(4, result.name,
						(result.description == null ? "" : result.description.featureType),
						"", result.lat, result.lon, "");

				setPointToFinish(point);
			}
		}
	};

	private AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
		{
			// The history list has one header, so position 1 is the first stored query; the query
			// fills the input without searching.
			final String query = searchHistoryAdapter.getItem(position - historyList.getHeaderViewsCount());
			searchInput.setText(query);
		}
	};

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void onResultsUpdate(SearchResult[] results, long timestamp)
	{
		// Results are applied only while attached and the query is non-empty. Each update calls
		// getNetData, which skips while the footer is visible, so later updates during a running
		// request start no second request.
		if (isAdded() && !TextUtils.isEmpty(getQuery()))
		{
			searchResultAdapter.update(results, true);

			loadNetNearSearch();
		}
	}

	@Override
	public void onResultsEnd(long timestamp)
	{
		// Closes the dialog but leaves mRunSearching set; onSearchEnd clears it once the network
		// search finishes or is skipped.
		if (mRunSearching && isAdded())
		{
				closeProgressDialog();
		}
	}

	@Override
	protected boolean needShowMap()
	{
		return false;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		stopSearch();
	}

	/**
	 * Collection mode: records the query, cancels the API call, shows the result at that index on
	 * the map, then saves it through processSelected.
	 */
	void showSingleResultOnMap(SearchResult result, int resultIndex)
	{
		//点地图搜索结果
		String query = getQuery();
		SearchRecents.add(query);
		searchHistoryAdapter.insert(0, query);

		SearchEngine.cancelApiCall();

		SearchEngine.showResult(resultIndex);
		processSelected(result);
	}


	private void processSelected(SearchResult result) {

		MapObject point = new MapObject(4, result.name,
				(result.description == null ? "" : result.description.featureType),
				"", result.lat, result.lon, "");

		// The feature type alone, as in MainFragment.collectPoint: the formatted description adds
		// stars or cuisine, which no category value contains.
		String categoryDesc = point.getSubtitle();
		// Falls back to CATEGORY_DEFAULT for an empty subtitle or when no CategoryMap row matches;
		// with several matches the first row's category id wins.
		int categoryType=MyCollectionObject.CATEGORY_DEFAULT;
		if (!TextUtils.isEmpty(categoryDesc)){
			List<CategoryMap> categoryMaps=CategoryMap.queryByValue(categoryDesc);
			if (categoryMaps.size()>0){
				categoryType=categoryMaps.get(0).getCategoryId();
			}
		}

		collection(point,categoryType);

		closeSearch();

	}

	private void closeSearch() {
		InputHelper.hideSoftInput(searchInput);
		popMapCoverage();
	}

	/**
	 * Requires a logged-in user for the profile number. The duplicate check compares the formatted
	 * latitude and the rounded longitude strings against stored collections.
	 */
	public void collection(MapObject mapObject,int categoryType) {

		String[] latlon = Framework.nativeFormatLatLonToArr(mapObject.getLat(), mapObject.getLon(), false);
		// When the native formatter does not return exactly two parts, lat and lon keep their
		// values from the previous call.
		if (latlon.length == 2) {
			lat = String.format(Locale.US, "%1$s", latlon[0]);
			lon = String.format(Locale.US, "%1$s", latlon[1]);
		}
		//经度保留5位小数
		lon = DensityUtil.doubleToString(new BigDecimal(DensityUtil.stringToDouble(lon)).setScale(5, BigDecimal.ROUND_HALF_UP).doubleValue());


		MyCollectionObject myCollectionObject = MyCollectionObject.selectCollectionByLat(lat, lon);

		// A duplicate only raises a toast. Otherwise a bookmark is added, the object is saved
		// locally as not synchronized, and, when online, uploaded; onNext saves the object the
		// server returns and errors are ignored.
		if (myCollectionObject != null) {
			App.get().showMessage(getActivity().getString(R.string.toast_message_poi_already));
		} else {
			BookmarkManager.INSTANCE.nativeAddBookmarkToLastEditedCategory(mapObject.getTitle(), mapObject.getLat(), mapObject.getLon());

			MyCollectionObject collectionObject = new MyCollectionObject();
			collectionObject.setTitle(mapObject.getTitle());
			collectionObject.setLongitude(lon);
			collectionObject.setLatitude(lat);
			collectionObject.setCategoryType(categoryType);
			collectionObject.setSubtitle(mapObject.getSubtitle());
			collectionObject.setProfileNo(App.get().getLoginUser().getProfileNo());
			collectionObject.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);
			MyCollectionObject.saveCollection(collectionObject);
			DensityUtil.showCollectionToast(getActivity(), getString(R.string.already_collection), true);
			if (NetworkUtil.isNetworkConnected()) {
				MyCollectionModel myCollectionModel = new MyCollectionModelImpl();
				myCollectionModel.uploadCollection(collectionObject, new Subscriber<MyCollectionObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(MyCollectionObject myCollectionObject) {
						myCollectionObject.save();
					}
				});

			}
		}
		// After popping, the calling thread sleeps 200 ms before queuing the task that opens the
		// information and collection screens, with the collection screen on top.
		popMapCoverage();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mMapActivity.addTask(new MapActivity.MapTask() {
			@Override
			public void run() {
				Intent intent_information = new Intent(getActivity(), MyInformationActivity.class);
				Intent intent_collection = new Intent(getActivity(), MyCollectionActivity.class);
				Intent[] intents = new Intent[]{intent_information, intent_collection};
				getActivity().startActivities(intents);
			}
		});

	}
	TranslateAnimation mHiddenAction; // 消失动画
	TranslateAnimation mShowAction; // 显现动画

	/**
	 * Static so it can be set before the fragment exists; onBackPress calls it at most once and
	 * then clears it.
	 */
	static DensityUtil.BackProgressListener listener;
	public static DensityUtil.BackProgressListener getListener() {
		return listener;
	}

	public static void setListener(DensityUtil.BackProgressListener backProgressListener) {
		listener = backProgressListener;
	}
	@Override public boolean onBackPress() {
		if(listener!=null) {
			listener.onBackProgress();
			listener = null;
		}
		return super.onBackPress();
	}

	private void showCountryChooseDialog(){
		AreaChooseDialog areaChooseDialog =new AreaChooseDialog(getContext());
		areaChooseDialog.setOnAreaChooseListener(new AreaChooseDialog.OnAreaChooseListener() {
			@Override
			public void onAreaChoose(CountryItem area) {
				selectCountryItem=area;
				setAreaName(area);
			}
		});


		areaChooseDialog.show();
	}
	/**
	 * Names longer than three characters are cut to three plus "...", e.g. "Germany" becomes
	 * "Ger..."; a null name leaves the label empty.
	 */
	public void setAreaName(final CountryItem area){
		String selectName = "";
		if(area.name!=null)
			if(area.name.length()>3)
				selectName = area.name.substring(0,3) + "...";
			else
				selectName = area.name;
		tv_areaname.setText(selectName);
	}
	/**
	 * Prefers the topmost parent's name and falls back to the item's own name, with the same
	 * three-character cut.
	 */
	public void setTopmostAreaName(final CountryItem area){
		String selectName = "";
		if(area.topmostParentName==null) {
			if(area.name!=null) {
				if(area.name.length()>3)
					selectName = area.name.substring(0,3) + "...";
				else
					selectName = area.name;
			}
		} else {
			if(area.topmostParentName.length()>3)
				selectName = area.topmostParentName.substring(0,3) + "...";
			else
				selectName = area.topmostParentName;
		}
		tv_areaname.setText(selectName);
	}

	private void loadNetNearSearch() {
		getNetData();
	}

	/**
	 * With no area chosen the search ends at once. A visible footer means a request or pages are
	 * still pending, so nothing new starts. The area id is the topmost parent id, else the item's
	 * own id, lowercased.
	 */
	private void getNetData() {
		if (selectCountryItem==null){
			onSearchEnd();
		}else if(tv_loadfooter.getVisibility()!=View.VISIBLE) {
			tv_loadfooter.startAnimation(mShowAction);
			tv_loadfooter.setVisibility(View.VISIBLE);
			list.clear();
			tv_loadfooter.setText("正在加载更多结果...");
			String countryid = selectCountryItem.topmostParentId == null ? selectCountryItem.id.toLowerCase() : selectCountryItem.topmostParentId.toLowerCase();
			Call call = BaseHttpClient.getNetData(getActivity(),getQuery(), countryid);
			NetSubscribe netSubscribe = new NetSubscribe(call);
			isLoading = true;
			// NetSubscribe runs the call on the io thread and the map step parses the body there,
			// while the results are handled on the main thread.
			netSubscription = Observable.create(netSubscribe)
					.subscribeOn(Schedulers.io())
					.map(new Func1<String, List<SearchResult>>() {
						@Override
						public List<SearchResult> call(String s) {
							Log.e("ssssssss", s);
							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(s);
								// Only a true "result" flag is parsed; each entry of data.features
								// gives place_name, text and a center array. A JSON error keeps
								// the entries parsed so far.
								if (JsonUtil.getBooleanValue("result", jsonObject)) {
									JSONObject jsonObject_data = jsonObject.getJSONObject("data");
									Log.e("jsonObject--", jsonObject_data.toString());
									JSONArray featuresArray = jsonObject_data.getJSONArray("features");
									for (int i = 0; i < featuresArray.length(); i++) {
										JSONObject feature = featuresArray.getJSONObject(i);
										String place_name = feature.getString("place_name");
										String text = feature.getString("text");
										JSONArray center = feature.getJSONArray("center");
										// center holds longitude first, then latitude.
										double lng = center.getDouble(0);
										double lat = center.getDouble(1);
										SearchResult searchResult = new SearchResult();

										searchResult.lat = lat;
										searchResult.lon =lng;
										searchResult.name =text;
										searchResult.type = 2;
										searchResult.suggestion = null;
										searchResult.highlightRanges = new int[0];
										// Distance is measured from mLastPosition's current values
										// to the result and stored in the description with
										// place_name.
										String distance = getDistanceTwoPointBetween(mLastPosition.lat, mLastPosition.lon, searchResult.lat, searchResult.lon);
										searchResult.description = new SearchResult.Description("", place_name, distance, "", 3, 0);
										Log.e("resutlt-distance", distance +"");
										list.add(searchResult);
									}
								} else {
									JSONObject errorNode = jsonObject.getJSONObject("error");
									Log.e("errorNode---", errorNode.toString());
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							return list;
						}
					})
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<List<SearchResult>>() {
						@Override
						public void onCompleted() {
							Log.e("onCompleted", "onError");
						}

						@Override
						public void onError(Throwable e) {
							Log.e("xxxxxxxxonError", e.toString());
							// Both onError and onNext clear the loading flag, show the first page
							// of whatever was parsed and end the search, so the footer and dialog
							// never stay stuck.
							isLoading = false;
							loadMoreNetData();
							onSearchEnd();
						}

						@Override
						public void onNext(List<SearchResult> searchResult) {

							isLoading = false;
							loadMoreNetData();
							onSearchEnd();
						}
					});
		}


	}

	/**
	 * Pages by ten: 23 pending results show 10 and keep 13 with the footer as load more, then 10
	 * leaving 3, then the last 3 while the footer slides out. Ten or fewer are shown at once.
	 */
	private void loadMoreNetData() {
		if(list.size()>10){
			searchResultAdapter.update(list.subList(0,10),false);
			list = list.subList(10, list.size());
			tv_loadfooter.setText("加载更多");
		}else {
			searchResultAdapter.update(list,false);
			if(tv_loadfooter.getVisibility()==View.VISIBLE) {
				tv_loadfooter.startAnimation(mHiddenAction);
				tv_loadfooter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 经纬度   计算两点的距离
	 */
	private String getDistanceTwoPointBetween(double lat_a, double lng_a, double lat_b, double lng_b) {
		// Haversine distance on a sphere of equatorial radius, rounded to 0.0001 m. Below 1000 m
		// it reads in metres, e.g. "742.5m"; otherwise in kilometres to one decimal, e.g. 1534.2 m
		// gives "1.5km".
		double EARTH_RADIUS = 6378137.0;    //赤道半径(单位m)
		double radLat1 = (lat_a * Math.PI / 180.0);
		double radLat2 = (lat_b * Math.PI / 180.0);
		double a = radLat1 - radLat2;
		double b = (lng_a - lng_b) * Math.PI / 180.0;

		double s = 2 *Math.asin(Math.sqrt( Math.pow(Math.sin(a/2),2) +Math.cos(radLat1)*Math.cos(radLat2)* Math.pow(Math.sin(b/2),2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;

		String distance ;
		if (s<1000){
			distance = s +"m";
		}else {
			s = s/1000;
			s = Math.round(s * 10) / 10.0;
			distance = s +"km";
		}
		return distance;
	}

	/**
	 * A MsgPoiSelected message carries a MapObject, which is sent back as the route point just
	 * like a search result.
	 */
	private MessageListener messageListener = new MessageListener()
	{
		@Override
		public void onHandlerMsg(Message msg, MapActivity mapActivity)
		{
			switch (msg.what) {
				case R.id.MsgPoiSelected:
					MapObject poi = (MapObject) msg.obj;
					setPointToFinish(poi);
					break;
			}
		}
	};

}
