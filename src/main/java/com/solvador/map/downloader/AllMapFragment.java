/*
 * Shows the offline-map catalogue: a list of top areas from the local database under a grid of
 * popular countries, plus a search mode that finds countries by name. Pulling the list down
 * reveals the search bar, and focusing the box enters search mode through switchSearchLayout. Each
 * edit runs searchCountry, which starts a native search tagged with a nanoTime stamp and shows a
 * progress dialog. mSearchListener collects the matches, falls back to a city-name lookup when
 * nothing matches, chains a search for each returned name, and finally fills the result adapter
 * and calls onSearchEnd. mSearchRunning and mCurrentSearch are shared by the starter and the
 * listener so that results from old searches are dropped.
 */
package com.solvador.map.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.db.entity.MapRegion;
import com.solvador.map.user.presenter.CitySearchPresenter;
import com.solvador.map.util.statistics.Statistics;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.PtrStyleHeader;
import com.ralvalor.lib.maps.base.BaseFragment;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.search.NativeMapSearchListener;
import com.ralvalor.lib.maps.search.SearchEngine;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AllMapFragment extends BaseFragment {
	private PtrFrameLayout refreshView;
	private ListView listView;
	private View headerView;
	private AllMapListAdapter allMapListAdapter;
	private HotTagAdapter hotTagAdapter;
	/**
	 * Each name is passed to CountryItem.fill as an id in initHeader. The statistics switch there
	 * maps grid positions 0 to 6 to events in this exact order, so reordering or adding names
	 * means changing that switch too.
	 */
	private String[] hotMaps = { "United States of America", "Thailand",
			"Japan", "New Zealand", "Australia", "Germany", "France" };
	private LinearLayout searchLayout;
	private EditText searchText;
	private Button searchCancelBtn;
	private View searchResultContainer;
	private CountryItemAdapter searchResultAdapter;
	private AlertDialog searchDialog;

	// Search
	private boolean mSearchRunning;
	/**
	 * Stamp of the search in flight; the listener ignores batches with any other timestamp.
	 * mSearchRunning, just above, keeps searchCountry from starting another search until it is
	 * cleared.
	 */
	private long mCurrentSearch;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_all_map, container,
				false);
		initView(view);

		// Registered here and removed in onDestroyView, so search results stop arriving once the
		// view is gone; a search still running then is ended there.
		SearchEngine.INSTANCE.addMapListener(mSearchListener);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		SearchEngine.INSTANCE.removeMapListener(mSearchListener);
		// onSearchEnd also dismisses the progress dialog, so a search cut off by the view going
		// away does not leave it on screen.
		if (mSearchRunning) {
			onSearchEnd();
		}
	}

	public void initView(View view) {
		refreshView = (PtrFrameLayout) view.findViewById(R.id.refreshView);
		listView = (ListView) view.findViewById(R.id.listView);
		// search view
		searchLayout = (LinearLayout) view.findViewById(R.id.searchLayout);
		
		searchText = (EditText) view.findViewById(R.id.searchText);
		searchCancelBtn = (Button) view.findViewById(R.id.searchBtn);
		searchResultContainer = view
				.findViewById(R.id.all_map_search_result_container);
		ListView searchResult = (ListView) view
				.findViewById(R.id.all_map_search_list);
		searchResultAdapter = new CountryItemAdapter(getActivity());
		searchResult.setAdapter(searchResultAdapter);

		// Consumes every touch on the result overlay so taps and scrolls do not fall through to
		// the region list underneath.
		searchResultContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		searchResult
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						CountryItem item = searchResultAdapter.getItem(position);
						// Expandable items open their own area list, keyed by country id; leaf
						// items go straight to the download dialog.
						if (item.isExpandable()) {
							startActivity(new Intent(getActivity(),
									CountryListActivity.class).putExtra(
									CountryListActivity.EXTRA_COUNTRY_ID,
									item.id).putExtra(
									CountryListActivity.EXTRA_TOP_AREA_NAME,
									item.name));
						} else {
							MapDownloadHelper.showDownloadDialog(
									getActivity(), item);
						}
					}
				});

		searchResult
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						MapDownloadHelper.showDownloadDialog(getActivity(),
								searchResultAdapter.getItem(position));
						// Returning true consumes the long press so the click handler does not
						// also fire for the row.
						return true;
					}
				});

		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// A visible cancel button marks search mode as already on, so gaining focus
				// switches it on only once.
				if (hasFocus){
					if (searchCancelBtn.getVisibility() != View.VISIBLE) {
						switchSearchLayout(true);
					}
				}
			}
		});

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String query = getQuery();
				// getQuery trims, so a box of spaces counts as empty and clears the results. A
				// real query goes to searchCountry, which ignores it while a search is running.
				if (TextUtils.isEmpty(query))
					searchResultAdapter.deleteAll();
				else
					searchCountry(getQuery());
			}
		});

		searchCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchSearchLayout(false);
			}
		});

		PtrStyleHeader header = new PtrStyleHeader(getActivity());
		header.setMsgStrings(0,R.string.map_list_down_to_search,
				 R.string.map_list_release_to_search, 0,
				R.string.map_list_load_complete);
		refreshView.setHeaderView(header);
		header.setVisibility(View.GONE);
		// Pinned content keeps the list still during the pull, so the pull works only as a gesture
		// to reveal the search bar.
		refreshView.setPinContent(true);
		refreshView.addPtrUIHandler(header);
		refreshView.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				// Nothing is reloaded: the search bar is shown and the refresh ends at once so the
				// header springs back.
				searchLayout.setVisibility(View.VISIBLE);
				refreshView.refreshComplete();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// A pull is allowed only while the search bar is hidden and the list is scrolled
				// to its top; listView is passed as content so the check reads the list's scroll
				// position.
				return searchLayout.getVisibility() != View.VISIBLE
						&& super.checkCanDoRefresh(frame, listView, header);
			}
		});

		// The hot-country grid is added as a list header, so it scrolls with the regions and
		// shifts every list position by the header count.
		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.header_all_map_list, listView, false);
		initHeader();
		listView.addHeaderView(headerView);
		List<MapRegion> mapRegions = MapRegion.find(MapRegion.class, null, null,
				"top_area_id", "top_area_id", null);
		allMapListAdapter = new AllMapListAdapter(getActivity(), mapRegions);
		listView.setAdapter(allMapListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// With the one header added above, tapping list position 1 gives region 0.
				int countryPosition = position
						- listView.getHeaderViewsCount();
				MapRegion mapRegion = allMapListAdapter
						.getItem(countryPosition);
				startActivity(new Intent(getActivity(), CountryListActivity.class)
						.putExtra(CountryListActivity.EXTRA_TOP_AREA_ID, mapRegion
								
								.getTopAreaId()).putExtra(
								CountryListActivity.EXTRA_TOP_AREA_NAME,
								mapRegion.getTopArea_ZH()));
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
				// Indexes 0 to 9 assume the regions come back from the query in this fixed order;
				// later indexes log nothing.
				switch (countryPosition) {
				case 0:
					Statistics.onEvent(Statistics.EventMap_Asia);
					break;
				case 1:
					Statistics.onEvent(Statistics.EventMap_Europe);
					break;
				case 2:
					Statistics.onEvent(Statistics.EventMap_NAmerica);// North America
					break;
				case 3:
					Statistics.onEvent(Statistics.EventMap_CAmerica);//Central America
					break;
				case 4:
					Statistics.onEvent(Statistics.EventMap_SAmerica);//South America
					break;
				case 5:
					Statistics.onEvent(Statistics.EventMap_A_O);//Australia_and_Oceania
					break;
				case 6:
					Statistics.onEvent(Statistics.EventMap_Africa);
					break;
				case 7:
					Statistics.onEvent(Statistics.EventMap_Middle_East);
					break;
				case 8:
					Statistics.onEvent(Statistics.EventMap_Islands);
					break;
				case 9:
					Statistics.onEvent(Statistics.EventMap_Antarctica);
					break;

				}

			}
		});
	}

	private String getQuery(){
		return searchText.getText().toString().trim();
	}

    /**
     * Both branches cast the host to OfflineMapActivity, so this fragment needs that activity.
     * Turning search on hides the toolbar, stops the host scrolling and shows the cancel button
     * and result overlay; turning it off reverses this.
     */
    void switchSearchLayout(boolean enable){
        if (enable) {
            ((OfflineMapActivity) getActivity()).hideToolbar(true);
            ((OfflineMapActivity) getActivity()).scrollable(false);
            searchCancelBtn.setVisibility(View.VISIBLE);
            searchResultContainer.setVisibility(View.VISIBLE);
        } else {
            ((OfflineMapActivity) getActivity()).hideToolbar(false);
            ((OfflineMapActivity) getActivity()).scrollable(true);
            searchCancelBtn.setVisibility(View.GONE);
            searchResultContainer.setVisibility(View.GONE);
            // Taking focus off the search box lets the next tap on it fire the focus listener
            // again and re-enter search mode.
            listView.requestFocus();
            // Clearing the text runs afterTextChanged with an empty query, which empties the
            // search results.
            searchText.setText(null);
            InputHelper.hideSoftInput(searchText);
        }
    }

	/*
	 * 初始化头部
	 */
	public void initHeader() {
		// Builds one CountryItem per hotMaps entry in the same order; tapping one opens
		// CountryListActivity with its id and name.
		GridView hotTag = (GridView) headerView.findViewById(R.id.hotTag);
		ArrayList<CountryItem> countryItems = new ArrayList<CountryItem>(
				hotMaps.length);
		for (String itemId : hotMaps) {
			countryItems.add(CountryItem.fill(itemId));
		}
		hotTagAdapter = new HotTagAdapter(getActivity(), countryItems);
		hotTag.setAdapter(hotTagAdapter);

		hotTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				CountryItem item = hotTagAdapter.getItem(position);
				startActivity(new Intent(getActivity(),
						CountryListActivity.class).putExtra(
						CountryListActivity.EXTRA_COUNTRY_ID, item.id).putExtra(
						CountryListActivity.EXTRA_TOP_AREA_NAME, item.name));

				//热门国家点击-统计观察
				switch (position){
				case 0:
					Statistics.onEvent(Statistics.EventMap_America);
					 break;
				case 1:
					Statistics.onEvent(Statistics.EventMap_Thailand);
					 break;
				case 2:
					Statistics.onEvent(Statistics.EventMap_Japan);
					 break;
				case 3:
					Statistics.onEvent(Statistics.EventMap_New_Zealand);
					 break;
				case 4:
					Statistics.onEvent(Statistics.EventMap_Australia);
					 break;
				case 5:
					Statistics.onEvent(Statistics.EventMap_Germany);
					 break;
				case 6:
					Statistics.onEvent(Statistics.EventMap_France);
					 break;
				}
			}
		});
	}

	/**
	 * A native search starts only when none is running. A new progress dialog is shown only if
	 * none is showing, so searches chained by the listener reuse it.
	 */
	private void searchCountry(String query) {
		if (!mSearchRunning) {
			mSearchRunning = true;
			// Reset Global variables referring to search.
			mCurrentSearch = System.nanoTime();

			SearchEngine.searchMaps(query, mCurrentSearch);

			if (searchDialog == null || !searchDialog.isShowing())
				searchDialog = ((BaseActivity) getActivity()).showProgress(
						R.string.searching, null);
		}
	}

	/**
	 * Shared end point for the listener and onDestroyView: it clears the running flag so the next
	 * query is accepted, and closes the dialog.
	 */
	private void onSearchEnd() {
		mSearchRunning = false;
		searchDialog.dismiss();
		searchDialog = null;
	}

    /**
     * The host calls this on back; true means back only left search mode, false leaves back to the
     * host.
     */
    public boolean onBackPress() {
        boolean handled = false;
        if (searchCancelBtn.getVisibility() == View.VISIBLE) {
            switchSearchLayout(false);
            handled = true;
        }
        return handled;
    }

	/**
	 * State of one search cycle, which may span several native searches. mResults gathers hits
	 * from all of them, searchAgain queues city names still to search, localSearching is true
	 * while the city lookup is pending, and nativeSearch stays true until that fallback is used.
	 */
	private final NativeMapSearchListener mSearchListener = new NativeMapSearchListener() {
		private final List<CountryItem> mResults = new ArrayList<>();
		private final LinkedList<String> searchAgain = new LinkedList<>();

		private boolean localSearching = false;
		boolean nativeSearch = true;

		@Override
		public void onMapSearchResults(NativeMapSearchListener.Result[] results,
				long timestamp, boolean isLast) {
			// Each chained search gets a new stamp, so only batches from the latest one are
			// accepted.
			if (!mSearchRunning || timestamp != mCurrentSearch)
				return;

			for (NativeMapSearchListener.Result result : results) {
				// Skips countries already collected earlier in the cycle, and results with an
				// empty id.
				if (!isContainCountry(result.countryId)) {
					CountryItem item = CountryItem.fill(result.countryId);
					item.searchResultName = result.matchedString;
					// Results whose name or direct parent name equals either of these two strings
					// are left out.
					if (!item.directParentName.equals("中华人民共和国")
							&& !item.directParentName.equals("台湾")
							&& !item.name.equals("台湾")
							&& !item.name.equals("中华人民共和国"))
						mResults.add(item);
				}
			}

			if (isLast) {
				// An empty cycle gets one fallback. For example, if the city lookup returns A and
				// B, A is searched now and B when A's last batch arrives; nativeSearch is false by
				// then, so an empty result for A starts no second lookup.
				if (mResults.isEmpty() && nativeSearch){
					String query = getQuery();
					if (TextUtils.isEmpty(query)){
						searchFinished();
						return;
					}else{
						CitySearchPresenter.doSearch(getQuery(),
							new CitySearchPresenter.SearchResultListener() {
								@Override
								public void onResult(String[] cityNames) {
									if (cityNames == null || cityNames.length == 0)
										searchFinished();
									else {
										searchAgain.addAll(Arrays.asList(cityNames));
										// Cleared so that searchCountry accepts the call; it
										// stamps a new search and keeps the dialog up.
										mSearchRunning = false;
										searchCountry(searchAgain.pop());
									}
									localSearching = false;
								}
							});
						localSearching = true;
						nativeSearch = false;
					}
				}

				// While the city lookup is pending, its callback carries the cycle on. Otherwise
				// the next queued name is searched, or the collected results are shown once the
				// queue is empty.
				if (!localSearching) {
					if (!searchAgain.isEmpty()) {
						mSearchRunning = false;
						searchCountry(searchAgain.pop());
					} else {
						searchFinished();
					}
				}
			}
		}

		// Replaces the adapter's rows with everything collected, then resets all cycle state for
		// the next query.
		private void searchFinished() {
			searchResultAdapter.update(mResults, true);
			mResults.clear();
			searchAgain.clear();
			localSearching = false;
			nativeSearch = true;
			onSearchEnd();
		}

		// An empty or null id counts as already contained, so such results are never added.
		private boolean isContainCountry(String countryId) {
			if (!TextUtils.isEmpty(countryId)) {
				for (CountryItem result : mResults) {
					if (result.id.equals(countryId))
						return true;
				}
				return false;
			}
			return true;
		}
	};
}
