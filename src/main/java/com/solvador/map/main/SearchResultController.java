/*
 * Drives the bottom panel that lists search results over the map, along with the search bar state
 * that goes with it. setResult filters the incoming results, loads them into
 * SearchResultMainAdapter and calls show, which slides the panel up expanded and switches the
 * search bar to its close/back mode. hide reverses this and cancels the running search. While the
 * panel is shown, the toggle slides it between expanded and a collapsed offset. The expand flag,
 * together with the container's visibility and translation, is the state that isShow, isExpand and
 * getHeight read.
 */
package com.solvador.map.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.search.NearSearchFragment;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.search.SearchEngine;
import com.ralvalor.lib.maps.search.SearchResult;
import com.ralvalor.lib.util.Utils;

import java.util.ArrayList;

/**
 * 搜索结果界面
 */
public class SearchResultController {
    private MainFragment mainFragment;
    private View container;
    private View expandText;
    private ImageView expandIcon;
    private ListView resultList;
    private SearchResultMainAdapter resultMainAdapter;
    /**
     * Height of the hint text, measured after the first layout pass. It stays 0 until the posted
     * runnable runs, and it sets how far expand() drops the panel when collapsing.
     */
    private int expandSize;

    /**
     * Holds the state the panel is moving towards, not the one on screen. It starts true because
     * show always opens the panel expanded.
     */
    private boolean expand = true;

    public SearchResultController(final MainFragment mainFragment) {
        this.mainFragment = mainFragment;
        container = mainFragment.findViewById(R.id.main_search_result_container);
        expandIcon = (ImageView) container.findViewById(R.id.main_search_result_icon);
        expandText = container.findViewById(R.id.main_search_result_text);
        resultList = (ListView) container.findViewById(R.id.main_search_result_list);

        // Posted so it runs after layout, when expandText has a real height. INVISIBLE keeps the
        // panel laid out while isShow reports false until show is called.
        container.post(new Runnable() {
            @Override
            public void run() {
                expandSize = expandText.getHeight();
                container.setVisibility(View.INVISIBLE);
            }
        });

        container.findViewById(R.id.main_search_result_toggle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expand(!expand);
            }
        });

        // 关闭搜索列表返回
        mainFragment.searchCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // 关闭搜索列表返回
        mainFragment.searchBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button reopens the nearby search screen first, then closes the panel
                // and cancels the search.
                NearSearchFragment.NearSearch((MapActivity) mainFragment.getActivity());
                hide();
            }
        });


        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchResult searchResult = resultMainAdapter.getItem(position);
                // Zooms the map to the tapped result's coordinates; the panel and its expand state
                // stay as they are.
                Framework.nativeZoomToPoint(searchResult.lat,searchResult.lon,17,true);
            }
        });

        resultMainAdapter = new SearchResultMainAdapter(mainFragment, mainFragment.getActivity());
        resultList.setAdapter(resultMainAdapter);

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }



    /**
     * Keeps only results whose type is 1. results must not be null, since the for-each loop throws
     * NullPointerException on a null array. When nothing survives the filter, only a toast appears
     * and the adapter and panel keep their previous contents.
     */
    public void setResult(SearchResult[] results,String searchText,int searchCategory)
    {
        ArrayList<SearchResult> list = new ArrayList<>();

        for(SearchResult result:results) {
            // 只保留类型为 1 的结果
            if (result.type == 1) {
                list.add(result);
                Log.e("searchResult--",result.name);
            }
        }
        if(list.isEmpty()){
            Utils.toast(mainFragment.getActivity(),"No Result");
        }else {
            // Stored on the adapter so collections saved from these rows carry this search's
            // category.
            resultMainAdapter.update(list, true);
            resultMainAdapter.setCollectionCategoryType(searchCategory);
            // show does nothing when the panel is already visible, so a new search while the list
            // is open only replaces the rows and keeps the current expand state and search text.
            show(searchText);
        }

    }

    /**
     * Puts the search bar into the same close/back mode as show but displays one POI instead of
     * the list. The result panel is not touched, so unless the list is also open, a later hide can
     * only restore the bar through its showPoi(null) branch.
     */
    public void setSingleResult(MapObject result,String searchText)
    {
        mainFragment.bottomContainer.setVisibility(View.GONE);
        mainFragment.searchCloseView.setVisibility(View.VISIBLE);
        mainFragment.searchBackView.setEnabled(true);
        mainFragment.searchBackView.setImageResource(R.drawable.ic_search_back);
        mainFragment.searchView.setText(searchText);
        mainFragment.showPoi(result);
        mainFragment.updateMapWidget(true);
    }

    /**
     * Animates translationY over 220 ms between 0 (expanded) and resultList height minus
     * expandSize (collapsed); a 600 px list with an 80 px hint gives a 520 px drop. A call
     * matching the current flag does nothing. The flag flips as the animation starts, so a second
     * tap mid-animation starts the reverse from its explicit start value.
     */
    public void expand(boolean expand) {
        if (expand != this.expand) {
            if (expand) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", resultList.getHeight() - expandSize, 0f);
                animator.setDuration(220);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addListener(new UiUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        expandIcon.setImageResource(R.drawable.ic_close_down);
                        mainFragment.updateMapWidget(true);
                    }
                });
                // The hint is hidden before sliding up and shown before sliding down, so it is
                // visible for the whole collapsed state. The icon changes only when the move ends.
                expandText.setVisibility(View.GONE);
                animator.start();
            } else {
                expandText.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", 0f, resultList.getHeight() - expandSize);
                animator.setDuration(220);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addListener(new UiUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        expandIcon.setImageResource(R.drawable.ic_expand_up);
                        mainFragment.updateMapWidget(true);
                    }
                });
                animator.start();
            }

            this.expand = expand;
        }
    }

    /**
     * Returns true only when the panel was hidden and is now opening. The panel is reset to the
     * expanded layout first, so a panel closed while collapsed reopens fully.
     */
    public boolean show(String searchText) {
        boolean show = false;
        if (!isShow()) {
            show = true;
            container.setTranslationY(0);
            expandIcon.setImageResource(R.drawable.ic_close_down);
            expandText.setVisibility(View.GONE);
            expand = true;
            UiUtils.showViewFromBottom(container, null);
            mainFragment.bottomContainer.setVisibility(View.GONE);
            mainFragment.searchCloseView.setVisibility(View.VISIBLE);
            mainFragment.searchBackView.setEnabled(true);
            mainFragment.searchBackView.setImageResource(R.drawable.ic_search_back);
            mainFragment.searchView.setText(searchText);
            mainFragment.updateMapWidget(true);

            resultList.clearChoices();
        }
        return show;
    }

    /**
     * Returns true only when the list panel was visible. Otherwise showPoi(null) is called, and if
     * it returns true the search is cancelled and the bar restored without animation, though false
     * is still returned.
     */
    public boolean hide() {
        boolean hide = false;
        if (isShow()) {
            hide = true;
            UiUtils.hideViewToBottom(container, new UiUtils.AfterAnimationListener() {
                @Override
                public void onAnimationEnd() {
                    mainFragment.updateMapWidget(true);
                }
            });
            //关闭Search
            SearchEngine.cancelSearch();
            mainFragment.bottomContainer.setVisibility(View.VISIBLE);
            mainFragment.searchCloseView.setVisibility(View.GONE);
            mainFragment.searchBackView.setEnabled(false);
            mainFragment.searchBackView.setImageResource(R.drawable.ic_search);
            mainFragment.searchView.setText(R.string.search);
        } else if (mainFragment.showPoi(null)) {
            SearchEngine.cancelSearch();
            mainFragment.bottomContainer.setVisibility(View.VISIBLE);
            mainFragment.searchCloseView.setVisibility(View.GONE);
            mainFragment.searchBackView.setEnabled(false);
            mainFragment.searchBackView.setImageResource(R.drawable.ic_search);
            mainFragment.searchView.setText(R.string.search);
        }
        return hide;
    }

    /**
     * Visible part of the panel: container height minus its translation, so 700 px with a 520 px
     * offset gives 180. Returns 0 whenever the panel is not VISIBLE, including before the first
     * show.
     */
    public int getHeight() {
        if (!isShow()) {
            return 0;
        } else
            return (int) (container.getHeight() - container.getTranslationY());
    }

    /**
     * False whenever the panel is hidden, even if the expand flag is still true.
     */
    public boolean isExpand() {
        return isShow() && expand;
    }

    public boolean isShow() {
        return container.getVisibility() == View.VISIBLE;
    }
}
