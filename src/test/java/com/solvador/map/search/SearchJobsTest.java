/*
 * Runs search jobs through the map screen. Before each test, setUp clears two static App fields,
 * seeds the category table and opens MapActivity. Each test types a query into the search
 * fragment's input and fires the keyboard's search action, then polls the result list's count and
 * the load footer's visibility until web results have finished. download starts a native map
 * download and waits for status 5; a downloaded map is what puts a country in the country choice
 * and gives the engine places. find and count scan the fragment manager's fragments, while top
 * from Steps returns the topmost fragment of a type.
 */
package com.solvador.map.search;

import static com.solvador.map.Steps.fix;
import static com.solvador.map.Steps.login;
import static com.solvador.map.Steps.text;
import static com.solvador.map.Steps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.maps.search.SearchResult;
import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.Steps;
import com.solvador.map.Wait;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.main.MainFragment;
import com.solvador.map.routing.RoutePlanFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Nearby and free search from the main screen's search bar, category search with the
 * results on the main screen, search history, the country of web results and the route's end
 * picked by search or from the collections. Engine places come from the engine stand-in
 * (places.tsv), web places from the server stand-in's geocoding (geocoding.tsv).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private static final double TOKYO_LAT = 35.6812, TOKYO_LON = 139.7671;
    private static final double BEIJING_LAT = 39.9087, BEIJING_LON = 116.3975;
    private MapActivity map;

    @Before
    public void setUp() {
        // Both are static App fields, so they are reset here and no country or chosen point
        // carries over from an earlier test.
        App.mCurrentCountry = null;
        App.selectNetPoint = null;
        Steps.seed(); // the app's start fills the category table that collecting reads
        map = open(new Intent());
    }

    @Test
    public void nearbySearchListsEnginePlacesWithDistanceAndWebPlaces() {
        // The fix gives engine places their distance, and the Kanto download gives engine places
        // in Tokyo.
        fix(TOKYO_LAT, TOKYO_LON);
        download("Japan_Kanto");
        NearSearchFragment near = openNearSearch();
        // Choosing a country is what adds web places to the results.
        chooseCountry(near, "日本");

        search(near, "东京");
        ListView results = list(near, R.id.near_search_result_list);
        // 10 rows are the eight engine places plus the two web places. The footer going GONE marks
        // the end of the web load.
        Wait.until(() -> results.getCount() == 10 && view(near, R.id.tv_loadfooter).getVisibility() == View.GONE);
        assertNoProgress();
        // eight engine places in Tokyo, nearest first with their distance, then the two web places
        SearchResult first = (SearchResult) results.getItemAtPosition(0);
        assertEquals(1, first.type);
        assertEquals("三菱日联银行(丸之内)", first.name);
        // Distances are kept as text in metres with one decimal.
        assertEquals("421.0m", first.description.distance);
        SearchResult web = (SearchResult) results.getItemAtPosition(8);
        assertEquals(2, web.type);
        assertEquals("东京站", web.name);
        assertEquals("东京站, 千代田区, 东京都, 日本", web.description.region);
        assertEquals("0.0m", web.description.distance);
        assertEquals("三菱日联银行(丸之内)", rowText(results, 0, R.id.item_search_result_name));
        assertEquals("421.0m", rowText(results, 0, R.id.item_search_result_distance));

        // Picking a result closes the near search, shows the place on the main screen's panel and
        // keeps the query in the search bar.
        results.performItemClick(null, 0, 0);
        Wait.idle(500);
        assertNotNull(find(MainFragment.class));
        assertEquals(null, find(NearSearchFragment.class));
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_main_poi_panel).getVisibility());
        assertEquals("三菱日联银行(丸之内)", text(map.getWindow().getDecorView(), R.id.map_main_poi_title));
        assertEquals("东京", text(map.getWindow().getDecorView(), R.id.map_main_search));
    }

    @Test
    public void categoryButtonListsPlacesOnMainScreenWithRowActions() {
        fix(TOKYO_LAT, TOKYO_LON);
        // The collect action on a row needs a logged-in user.
        login("80000001");
        NearSearchFragment near = openNearSearch();
        // A category button searches at once and shows its results on the main screen instead of
        // in the near search.
        view(near, R.id.near_search_poi_type_hotel).performClick();
        Wait.idle(500);
        assertEquals(null, find(NearSearchFragment.class));
        ListView results = (ListView) map.findViewById(R.id.main_search_result_list);
        assertEquals(7, results.getCount()); // every hotel, nearest first
        assertEquals("酒店", text(map.getWindow().getDecorView(), R.id.map_main_search));
        assertEquals(View.VISIBLE, map.findViewById(R.id.main_search_result_container).getVisibility());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("东京帝国酒店", ((TextView) row.findViewById(R.id.item_main_poi_title)).getText().toString());

        // collect: stored with the category of the button
        row.findViewById(R.id.item_main_poi_collect).performClick();
        MyCollectionObject saved = MyCollectionObject.findWithName("东京帝国酒店");
        assertNotNull(saved);
        assertEquals(MyCollectionObject.CATEGORY_HOTEL, saved.getCategoryType());
        assertEquals(map.getString(R.string.already_collection),
                ((TextView) row.findViewById(R.id.item_main_poi_collect)).getText().toString());

        // go from: route planning with the place as its start
        row.findViewById(R.id.item_main_poi_go_from).performClick();
        Wait.idle(300);
        RoutePlanFragment plan = find(RoutePlanFragment.class);
        assertEquals("东京帝国酒店", text(plan, R.id.map_route_plan_start_edit));
        // Back removes this plan screen, so the go-here below must open exactly one new one.
        map.onBackPressed();
        Wait.idle(300);

        // go here: route planning from my position to the place
        results.getAdapter().getView(1, null, results).findViewById(R.id.item_main_poi_go_here).performClick();
        Wait.idle(300);
        plan = top(map, RoutePlanFragment.class);
        // One plan screen means the earlier one is gone and go-here did not stack a second.
        assertEquals(1, count(RoutePlanFragment.class)); // opened once
        assertEquals(map.getString(R.string.my_position), text(plan, R.id.map_route_plan_start_edit));
        assertEquals(((SearchResult) results.getItemAtPosition(1)).name, text(plan, R.id.map_route_plan_end_edit));

        // closing the results brings the main screen back
        view(plan, R.id.map_route_cancel).performClick();
        Wait.idle(300);
        // Closing the result list hides its container and puts the search hint back in the bar.
        map.findViewById(R.id.map_main_search_close).performClick();
        Wait.idle(500);
        assertEquals(View.GONE, map.findViewById(R.id.main_search_result_container).getVisibility());
        assertEquals(map.getString(R.string.search), text(map.getWindow().getDecorView(), R.id.map_main_search));
    }

    @Test
    public void searchHistoryIsListedReusedAndCleared() {
        fix(TOKYO_LAT, TOKYO_LON);
        download("Japan_Kanto");
        NearSearchFragment first = openNearSearch();
        chooseCountry(first, "日本");
        search(first, "东京塔");
        ListView results = list(first, R.id.near_search_result_list);
        // Only one place matches 东京塔, the web place.
        Wait.until(() -> results.getCount() == 1 && view(first, R.id.tv_loadfooter).getVisibility() == View.GONE);
        results.performItemClick(null, 0, 0); // the web place
        Wait.idle(500);
        assertEquals("东京塔", text(map.getWindow().getDecorView(), R.id.map_main_poi_title));

        NearSearchFragment near = openNearSearch();
        ListView history = list(near, R.id.near_search_history_list);
        assertEquals(View.VISIBLE, history.getVisibility());
        // History items are counted without the list's header and footer views.
        assertEquals(1, history.getAdapter().getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount());
        // History rows hold the query strings themselves.
        assertEquals("东京塔", history.getItemAtPosition(history.getHeaderViewsCount()));
        // Tapping a history item puts it back into the input.
        history.performItemClick(null, history.getHeaderViewsCount(), 0);
        assertEquals("东京塔", text(near, R.id.near_search_input));

        // The last position is the footer, whose click asks before clearing all history.
        history.getAdapter().getView(history.getCount() - 1, null, history).performClick(); // the footer
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        assertEquals(0, history.getAdapter().getCount() - history.getHeaderViewsCount() - history.getFooterViewsCount());
    }

    @Test
    public void countryChoiceListsDownloadedCountriesAndOffersMore() {
        NearSearchFragment near = openNearSearch();
        view(near, R.id.ll_chosearea).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With nothing downloaded, the country list is empty.
        assertEquals(0, ((ListView) dialog.findViewById(R.id.lv_area_choose)).getCount());
        // "Download more" opens the offline map screen and closes the dialog.
        dialog.findViewById(R.id.tv_downloadmore).performClick();
        assertEquals(OfflineMapActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        // a whole country and a country with one region downloaded
        download("Singapore");
        // A country counts once any of its regions is downloaded, so Singapore and Thailand give
        // two entries.
        download("Thailand_Bangkok");
        view(near, R.id.ll_chosearea).performClick();
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_area_choose)).getCount());
        // The dialog is closed so that chooseCountry opens and reads a new one.
        ShadowDialog.getLatestDialog().dismiss();
        chooseCountry(near, "泰国");
    }

    @Test
    public void webSearchFailureStillShowsEnginePlaces() {
        fix(TOKYO_LAT, TOKYO_LON);
        download("Japan_Kanto");
        NearSearchFragment near = openNearSearch();
        chooseCountry(near, "日本");
        // Web requests now fail to connect, while engine places still load.
        BaseHttpClient.BASE_HTTP_URL = "http://127.0.0.1:1/"; // nothing listens there
        search(near, "东京");
        ListView results = list(near, R.id.near_search_result_list);
        // Eight rows are the engine places alone. The empty state must stay hidden because engine
        // places were found.
        Wait.until(() -> results.getCount() == 8 && view(near, R.id.tv_loadfooter).getVisibility() == View.GONE);
        assertNoProgress();
        assertEquals(View.GONE, view(near, R.id.near_search_none).getVisibility());
    }

    @Test
    public void routeEndComesFromSearchOrCollection() {
        // Beijing gives a start of my position for the route plan opened next.
        fix(BEIJING_LAT, BEIJING_LON);
        map.findViewById(R.id.map_btn_nav).performClick();
        Wait.idle(300);
        RoutePlanFragment plan = find(RoutePlanFragment.class);

        // end from a search result
        POISearchFragment poi = openPoiSearch(plan, R.id.map_route_plan_end_edit);
        // Opened from the end field, the point search asks for a destination.
        assertEquals(map.getString(R.string.search_for_destination), ((EditText) view(poi, R.id.poi_search_input)).getHint().toString());
        search(poi, "故宫");
        ListView results = list(poi, R.id.poi_search_result_list);
        Wait.until(() -> results.getCount() == 1);
        results.performItemClick(null, 0, 0);
        Wait.idle(300);
        // The end takes the result's full name, not the query typed.
        assertEquals("故宫博物院", text(plan, R.id.map_route_plan_end_edit));

        // end from the collection: logged out, the login screen opens
        poi = openPoiSearch(plan, R.id.map_route_plan_end_edit);
        view(poi, R.id.poi_search_my_collect).performClick();
        // Logged out, the collection button starts the login screen instead of the list.
        assertEquals(LoginActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        login("80000002");
        view(poi, R.id.poi_search_my_collect).performClick();
        // After login, the same button starts MyCollectionActivity for a result. The test hands
        // back a point as if picked there.
        ShadowActivity.IntentForResult pick = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(MyCollectionActivity.class.getName(), pick.intent.getComponent().getClassName());
        Intent picked = new Intent().putExtra("map_object",
                new MapObject(4, "北京饭店", "酒店", "", 39.9093, 116.4075, ""));
        shadowOf(map).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Wait.idle(300);
        assertEquals("北京饭店", text(plan, R.id.map_route_plan_end_edit));
    }

    @Test
    public void emptyQueryAndNoMatchShowTheEmptyState() {
        NearSearchFragment near = openNearSearch();
        // A blank query starts no search. History stays visible and neither the result list nor
        // the empty state appears.
        search(near, "  ");
        assertNoProgress();
        assertEquals(View.VISIBLE, view(near, R.id.near_search_history_list).getVisibility());
        assertEquals(View.GONE, view(near, R.id.near_search_result_list).getVisibility());
        assertEquals(View.GONE, view(near, R.id.near_search_none).getVisibility());

        // The idle lets a search with no engine match show its empty state.
        search(near, "没有这个地方");
        Wait.idle(300);
        assertEquals(View.VISIBLE, view(near, R.id.near_search_none).getVisibility());
        assertEquals(View.GONE, view(near, R.id.near_search_result_list).getVisibility());

        // the same in the route search, with a country for web results too
        download("Singapore");
        // Cancelling the near search returns to the main screen, where the nav button opens the
        // plan.
        view(near, R.id.near_cancel_btn).performClick();
        Wait.idle(300);
        map.findViewById(R.id.map_btn_nav).performClick();
        Wait.idle(300);
        POISearchFragment poi = openPoiSearch(find(RoutePlanFragment.class), R.id.map_route_plan_end_edit);
        chooseCountry(poi, "新加坡");
        search(poi, "没有这个地方");
        // The empty state appears only after the web search also returns no match, hence the poll.
        Wait.until(() -> view(poi, R.id.poi_search_none).getVisibility() == View.VISIBLE);
        assertNoProgress();
    }

    private MapActivity open(Intent intent) {
        // The idle after setup lets startup work run before the first tap.
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        Wait.idle(300);
        return map;
    }

    private NearSearchFragment openNearSearch() {
        // The search bar opens the near search on top.
        map.findViewById(R.id.map_main_search).performClick();
        Wait.idle(300);
        return top(map, NearSearchFragment.class);
    }

    private POISearchFragment openPoiSearch(RoutePlanFragment plan, int edit) {
        view(plan, edit).performClick();
        Wait.idle(300);
        return top(map, POISearchFragment.class);
    }

    /**
     * Opens the country dialog and taps the row whose tv_area text equals the name. A match must
     * also update the fragment's area label, and a name not in the list fails the test.
     */
    private void chooseCountry(Fragment search, String name) {
        view(search, R.id.ll_chosearea).performClick();
        ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_area_choose);
        for (int i = 0; i < countries.getCount(); i++) {
            if (name.equals(rowText(countries, i, R.id.tv_area))) {
                countries.performItemClick(null, i, 0);
                assertEquals(name, text(search, R.id.tv_areaname));
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    private static void search(Fragment f, String query) {
        // The near search and the point search use different input ids, and the fragment's type
        // selects which one.
        EditText input = (EditText) view(f, f instanceof NearSearchFragment ? R.id.near_search_input : R.id.poi_search_input);
        input.setText(query);
        // Firing IME_ACTION_SEARCH starts the search, as the keyboard's search key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void assertNoProgress() {
        // Passes when no dialog was ever shown or the latest one is hidden, whatever kind of
        // dialog it is.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress == null || !progress.isShowing());
    }

    private int count(Class<?> type) {
        int n = 0;
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            n += type.isInstance(f) ? 1 : 0;
        }
        return n;
    }

    private <T extends Fragment> T find(Class<T> type) {
        // Returns the first match in the fragment manager's list order, or null if there is none.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static View view(Fragment f, int id) {
        // Throws a NullPointerException if the fragment has no view yet.
        return f.getView().findViewById(id);
    }

    private static ListView list(Fragment f, int id) {
        return (ListView) view(f, id);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a new row view through the adapter with no view to reuse, so it works for rows
        // not laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void download(String id) {
        MapManager.nativeDownload(id);
        // Status 5 is the state the downloaded-country checks in these tests rely on.
        Wait.until(() -> CountryItem.fill(id).status == 5);
    }
}
