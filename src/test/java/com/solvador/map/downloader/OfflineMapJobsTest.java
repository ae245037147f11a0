/*
 * Drives the offline-map screens under Robolectric against the engine's world data and the
 * imported seed tables. Helpers open activities from started intents and run the looper afterward,
 * read country names from list adapters, find drawn rows by their name text, and click the latest
 * AlertDialog's buttons. Tests that browse continents or search by city call Steps.seed first.
 * Tests about downloaded maps write map files with Steps.installMap before the screen opens, so
 * the screen finds them when it loads. Each started intent is read with getNextStartedActivity,
 * which hands it out once.
 */
package com.solvador.map.downloader;

import static com.solvador.map.Steps.installMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.solvador.map.App;
import com.solvador.map.LaunchActivity;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.Steps;
import com.solvador.map.Wait;
import com.solvador.map.downloader.classification.CountryChooser;
import com.solvador.map.widget.ScrollableViewPager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Offline maps: the two tabs, browsing and searching countries, download, failure and
 * retry, delete, update, "show" on the map and the region classification tool, on the engine
 * stand-in's world (stubs/data/world.tsv) and the seed data LaunchActivity imports.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobsTest {

    /**
     * Opened straight from an intent, skipping the main screen; the 200 ms idle lets the lists
     * fill before a test reads them.
     */
    private static OfflineMapActivity openOfflineMaps() {
        OfflineMapActivity activity = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfflineMapActivity.class)).setup().get();
        Wait.idle(200);
        return activity;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks the intent's target before building it, so a wrong screen fails here with both
        // class names.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Wait.idle(200);
        return activity;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Reads adapter items rather than drawn rows and keeps only CountryItem entries, so
        // headers are left out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CountryItem) {
                out.add(((CountryItem) item).name);
            }
        }
        return out;
    }

    /** The list position of the row of the map named name. */
    private static int indexOf(ListView list, String name) {
        // Positions count every adapter item, headers included, so the result can be passed
        // straight to performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof CountryItem && ((CountryItem) item).name.equals(name)) {
                return i;
            }
        }
        // The failure lists every name the adapter holds, to show what was there instead.
        throw new AssertionError(name + " not in " + names(list));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static void click(AdapterView<?> list, int position) {
        // With a null view, performItemClick calls the item-click listener for the position
        // without touching a row; the idle runs what the listener posts.
        list.performItemClick(null, position, 0);
        Wait.idle(100);
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be closed, so it must be showing before it is cast to the
        // support AlertDialog.
        assertTrue(dialog != null && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void press(int button) {
        // The button is picked by its DialogInterface constant; the idle lets its action and the
        // dismissal run.
        latestDialog().getButton(button).performClick();
        Wait.idle(100);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The row of the downloaded-maps tab showing the map named name. */
    private static View downloadRow(OfflineMapActivity activity, String name) {
        ListView list = activity.findViewById(R.id.download_map_list);
        // Unlike names, this walks drawn child views, so only rows laid out on screen are found. A
        // row matches when its name view is shown and its text contains name, so text with a
        // bracketed id after it still matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowName = list.getChildAt(i).findViewById(R.id.item_download_name);
            if (rowName.isShown() && rowName.getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not on the downloaded tab");
    }

    private static boolean hasDownloadRow(OfflineMapActivity activity, String name) {
        ListView list = activity.findViewById(R.id.download_map_list);
        // Reads the adapter, so it sees rows that are not drawn yet and, unlike downloadRow, never
        // throws.
        return names(list).contains(name);
    }

    @Test
    public void tabsSwitchAndBadgeCountsUpdates() throws Exception {
        // Version 1 is below the world's version 2, so one update is pending before any screen
        // opens.
        installMap("Singapore", 1);
        MapActivity main = Robolectric.buildActivity(MapActivity.class).setup().get();
        Wait.idle(200);
        main.findViewById(R.id.map_btn_map).performClick();
        OfflineMapActivity activity = open(OfflineMapActivity.class, shadowOf(main).getNextStartedActivity());

        ScrollableViewPager pager = activity.findViewById(R.id.frame_content);
        // The all-maps page is item 1 and is the page shown first; the downloaded page is item 0.
        assertEquals(1, pager.getCurrentItem());
        TextView badge = activity.findViewById(R.id.dotFlag);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts the maps that have an update, here the one Singapore file.
        assertEquals("1", badge.getText().toString());

        activity.findViewById(R.id.alreadyDownMap).performClick();
        Wait.idle(500);
        assertEquals(0, pager.getCurrentItem());
        // The installed Singapore file is listed under its display name 新加坡.
        assertTrue(hasDownloadRow(activity, "新加坡"));
        activity.findViewById(R.id.allMap).performClick();
        Wait.idle(500);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void browseContinentsAndHotCountriesDownToRegions() {
        // The continent and country lists come from the seed tables that the splash imports.
        Steps.seed();
        OfflineMapActivity offline = openOfflineMaps();
        ListView continents = offline.findViewById(R.id.listView);
        int headers = continents.getHeaderViewsCount();
        // The adapter count includes header views, so subtracting them leaves ten continent rows.
        assertEquals(10, continents.getAdapter().getCount() - headers);

        click(continents, headers); // 亚洲
        CountryListActivity asia = open(CountryListActivity.class, shadowOf(offline).getNextStartedActivity());
        assertEquals("亚洲", title(asia));
        ListView countries = asia.findViewById(R.id.download_area_list);
        List<String> asian = names(countries);
        assertTrue(asian.contains("日本") && asian.contains("新加坡"));
        assertFalse(asian.contains("中华人民共和国") || asian.contains("台湾"));

        // A country with regions opens its region list inside the same activity, so the title
        // changes and no new screen starts.
        click(countries, indexOf(countries, "日本"));
        assertEquals("日本", title(asia));
        ListView regions = asia.findViewById(R.id.country_item_list);
        assertEquals(3, regions.getAdapter().getCount());
        assertTrue(names(regions).contains("关东"));
        // Back returns from the region list to the country list in the same activity, and the
        // continent's title comes back.
        asia.onBackPressed();
        Wait.idle(200);
        assertEquals("亚洲", title(asia));

        click(continents, headers + 1); // 欧洲: a region's row names its id without the country
        CountryListActivity europe = open(CountryListActivity.class, shadowOf(offline).getNextStartedActivity());
        ListView european = europe.findViewById(R.id.download_area_list);
        click(european, indexOf(european, "法国"));
        ListView france = europe.findViewById(R.id.country_item_list);
        // The row text adds the part of the region id after the country, so France_Ile-de-France
        // shows as 法兰西岛(Ile-de-France); indexOf still finds it by the bare item name.
        assertEquals("法兰西岛(Ile-de-France)", ((TextView) france.getChildAt(indexOf(france, "法兰西岛"))
                .findViewById(R.id.item_country_name)).getText().toString());

        AdapterView<?> hot = offline.findViewById(R.id.hotTag);
        // A hot tag opens a country's region list directly, titled with the country, instead of a
        // continent's list.
        click(hot, 0);
        CountryListActivity usa = open(CountryListActivity.class, shadowOf(offline).getNextStartedActivity());
        assertEquals("美国", title(usa));
        assertTrue(names((ListView) usa.findViewById(R.id.download_area_list)).contains("加利福尼亚"));
    }

    @Test
    public void downloadShowsProgressAndSpeedThenDone() {
        OfflineMapActivity offline = openOfflineMaps();
        click((AdapterView<?>) offline.findViewById(R.id.hotTag), 2); // 日本
        CountryListActivity japan = open(CountryListActivity.class, shadowOf(offline).getNextStartedActivity());
        ListView regions = japan.findViewById(R.id.download_area_list);
        click(regions, indexOf(regions, "关东"));
        // A region not yet downloaded asks for confirmation with its size in MB, and the positive
        // button starts the download.
        assertTrue(message(latestDialog()).contains("MB"));
        press(DialogInterface.BUTTON_POSITIVE);

        // The downloaded tab is opened while the download runs, so its row shows the progress.
        offline.findViewById(R.id.alreadyDownMap).performClick();
        // hasDownloadRow comes first because downloadRow throws when no such row is drawn. The
        // speed must end in /s and not start with 0, so a nonzero speed was shown during the
        // download.
        Wait.until(() -> hasDownloadRow(offline, "关东")
                && downloadRow(offline, "关东").findViewById(R.id.item_download_progress).isShown()
                && ((TextView) downloadRow(offline, "关东").findViewById(R.id.item_download_speed))
                .getText().toString().endsWith("/s")
                && !((TextView) downloadRow(offline, "关东").findViewById(R.id.item_download_speed))
                .getText().toString().startsWith("0"));
        // The show button appears once the download has finished.
        Wait.until(() -> downloadRow(offline, "关东").findViewById(R.id.item_download_show).isShown());
    }

    @Test
    public void failedDownloadShowsErrorAndRetries() {
        Steps.seed();
        // The controller is kept so this screen can be paused and stopped below, as the system
        // does when a new activity covers it.
        ActivityController<OfflineMapActivity> screen = Robolectric.buildActivity(OfflineMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfflineMapActivity.class)).setup();
        ListView continents = screen.get().findViewById(R.id.listView);
        click(continents, continents.getHeaderViewsCount() + 8); // 岛屿
        screen.pause().stop();
        CountryListActivity islands = open(CountryListActivity.class, shadowOf(screen.get()).getNextStartedActivity());
        ListView countries = islands.findViewById(R.id.download_area_list);
        click(countries, indexOf(countries, "马尔代夫"));
        press(DialogInterface.BUTTON_POSITIVE);

        // Waits until the latest dialog is showing and its message names 马尔代夫.
        Wait.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && message((AlertDialog) ShadowDialog.getLatestDialog()).contains("马尔代夫"));
        AlertDialog error = latestDialog();
        // The title view is found by appcompat's alertTitle id because the dialog is the support
        // AlertDialog.
        assertEquals(islands.getString(R.string.download_error), ((TextView) error.findViewById(
                android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // The app's notification of the failure opens the downloaded tab, which shows the failure.
        NotificationManager nm = islands.getSystemService(NotificationManager.class);
        // The first posted notification is taken as the failure's, and its content intent's saved
        // intent is opened as a tap on the notification would open it.
        Notification failed = shadowOf(nm).getAllNotifications().get(0);
        OfflineMapActivity offline = open(OfflineMapActivity.class,
                shadowOf(failed.contentIntent).getSavedIntent());
        // Page 0 is the downloaded tab.
        assertEquals(0, ((ScrollableViewPager) offline.findViewById(R.id.frame_content)).getCurrentItem());
        TextView state = downloadRow(offline, "马尔代夫").findViewById(R.id.item_download_state);
        assertEquals(offline.getString(R.string.download_error), state.getText().toString());

        // The error dialog's positive button retries, and the row's show button appearing means
        // the retried download finished.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> downloadRow(offline, "马尔代夫").findViewById(R.id.item_download_show).isShown());
    }

    @Test
    public void deleteDownloadedMap() throws Exception {
        // Version 2 matches the world's version, so the map has no update pending.
        File map = installMap("France_Ile-de-France", 2);
        OfflineMapActivity offline = openOfflineMaps();
        offline.findViewById(R.id.alreadyDownMap).performClick();
        Wait.idle(300);
        assertEquals("法兰西岛(Ile-de-France)", ((TextView) downloadRow(offline, "法兰西岛")
                .findViewById(R.id.item_download_name)).getText().toString());
        ListView list = offline.findViewById(R.id.download_map_list);
        click(list, indexOf(list, "法兰西岛") );
        // In the row's dialog the neutral button deletes. Afterwards the file is gone, the row is
        // removed and the empty view shows, since no map is left.
        press(DialogInterface.BUTTON_NEUTRAL);
        Wait.idle(300);
        assertFalse(map.exists());
        assertFalse(hasDownloadRow(offline, "法兰西岛"));
        assertEquals(View.VISIBLE, offline.findViewById(R.id.download_map_empty).getVisibility());
    }

    @Test
    public void rowOfAnotherStatusInRecycledDownloadingRowHasNoDelete() throws Exception {
        File singapore = installMap("Singapore", 2);
        // Starts a Japan_Kanto download in the engine, so the list has a row in the downloading
        // state with its more button shown.
        MapManager.nativeDownload("Japan_Kanto");
        OfflineMapActivity offline = openOfflineMaps();
        offline.findViewById(R.id.alreadyDownMap).performClick();
        Wait.idle(300);
        ListView list = offline.findViewById(R.id.download_map_list);
        View kanto = downloadRow(offline, "关东");
        assertTrue(kanto.findViewById(R.id.item_download_more).isShown());
        // Singapore's map is gone (status 6) when a progress callback updates it, and the ListView
        // draws it into 关东's recycled row.
        assertTrue(singapore.delete());
        ((DownloadAdapter) list.getAdapter()).updateItem("Singapore");
        // kanto's row is passed as convertView, as a ListView hands back a row that scrolled out.
        // The adapter must therefore hide the views that the downloading state made visible.
        View row = list.getAdapter().getView(indexOf(list, "新加坡"), kanto, list);
        assertFalse(row.findViewById(R.id.item_download_more).isShown());
        assertFalse(row.findViewById(R.id.item_download_state).isShown());
    }

    @Test
    public void updateMapWithUpdate() throws Exception {
        // Version 1 is below the world's 2, so the row shows download_update.
        File map = installMap("Singapore", 1);
        OfflineMapActivity offline = openOfflineMaps();
        offline.findViewById(R.id.alreadyDownMap).performClick();
        Wait.idle(300);
        TextView state = downloadRow(offline, "新加坡").findViewById(R.id.item_download_state);
        assertEquals(offline.getString(R.string.download_update), state.getText().toString());

        ListView list = offline.findViewById(R.id.download_map_list);
        click(list, indexOf(list, "新加坡"));
        // The positive button of the row's dialog starts the update.
        press(DialogInterface.BUTTON_POSITIVE);
        // Done once the badge hides because no update is left and the engine reports Singapore's
        // item at status 5.
        Wait.until(() -> offline.findViewById(R.id.dotFlag).getVisibility() == View.GONE
                && CountryItem.fill("Singapore").status == 5);
    }

    /** Pulls the all-maps list down to reveal the search field and types the query. */
    private static ListView search(OfflineMapActivity offline, String query) {
        // The search field sits above the all-maps list and shows only after the list is pulled
        // down.
        PtrFrameLayout refresh = offline.findViewById(R.id.refreshView);
        // The clock stands still while Robolectric runs the looper, so the header's scroll back
        // must take no time or it never ends.
        refresh.setDurationToClose(0);
        refresh.setDurationToCloseHeader(0);
        // The three events share down time t and are stamped 0, 50 and 100 ms after it. Together
        // they drag 390 px down at x 100, from y 10 to y 400, which pulls the header open.
        long t = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        // A second of clock lets the release and the header's close run before the field is
        // checked.
        Wait.idle(1000);
        assertTrue(offline.findViewById(R.id.searchLayout).isShown());
        EditText field = offline.findViewById(R.id.searchText);
        field.requestFocus();
        field.setText(query);
        ListView results = offline.findViewById(R.id.all_map_search_list);
        // Results are waited for instead of read at once; Wait.until fails the test if the list
        // stays empty.
        Wait.until(() -> results.getAdapter().getCount() > 0);
        return results;
    }

    @Test
    public void searchCountryByName() {
        OfflineMapActivity offline = openOfflineMaps();
        ListView results = search(offline, "日本");
        assertEquals("日本", ((CountryItem) results.getAdapter().getItem(0)).name);
        click(results, 0);
        Intent next = shadowOf(offline).getNextStartedActivity();
        // Clicking the country result starts the country list with the country id Japan as its
        // extra.
        assertEquals("Japan", next.getStringExtra(CountryListActivity.EXTRA_COUNTRY_ID));
    }

    @Test
    public void searchCountryByCityName() {
        Steps.seed();
        OfflineMapActivity offline = openOfflineMaps();
        // A city name is matched through the seeded city index, which is why seed runs first; 东京
        // yields the region Japan_Kanto as the first result.
        ListView results = search(offline, "东京");
        assertEquals("Japan_Kanto", ((CountryItem) results.getAdapter().getItem(0)).id);
        click(results, 0);
        // A region result goes straight to the download confirmation with its size in MB.
        assertTrue(message(latestDialog()).contains("MB"));
    }

    @Test
    public void showDownloadedCountryOnMap() throws Exception {
        // Version 2 is current, so the row offers show rather than update.
        installMap("Singapore", 2);
        OfflineMapActivity offline = openOfflineMaps();
        offline.findViewById(R.id.alreadyDownMap).performClick();
        Wait.idle(300);
        downloadRow(offline, "新加坡").findViewById(R.id.item_download_show).performClick();
        // Show starts the map screen, sets App.mCurrentCountry and moves the engine's view, whose
        // centre is then checked against 1.35 and 103.85 within 0.01.
        Intent next = shadowOf(offline).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Singapore", App.mCurrentCountry.id);
        double[] centre = Framework.nativeGetScreenRectCenter();
        assertEquals(1.35, centre[0], 0.01);
        assertEquals(103.85, centre[1], 0.01);
    }

    @Test
    public void classifyCountriesPreviewRemoveAndExport() throws Exception {
        // Started by its manifest entry (action MAIN), as a developer tool.
        Intent intent = new Intent(Intent.ACTION_MAIN).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // entry stays null when no MAIN activity of the app's package is CountryChooser.
        String entry = null;
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(CountryChooser.class.getName())) {
                entry = info.activityInfo.name;
            }
        }
        intent.setClassName(RuntimeEnvironment.getApplication(), entry);
        // Built from the resolved intent, as a launcher would start it.
        CountryChooser chooser = Robolectric.buildActivity(CountryChooser.class, intent).setup().get();
        Wait.idle(300);
        ListView list = chooser.findViewById(R.id.country_chooser_list);
        // Checked, drawn into another row as a recycled view, then unchecked: 韩国 is not assigned.
        CheckBox korea = list.getChildAt(indexOf(list, "韩国")).findViewById(R.id.item_country_choose_checkBox);
        korea.performClick();
        // Passing 新加坡's row as convertView binds it to 韩国, as a scrolled list would reuse it.
        list.getAdapter().getView(indexOf(list, "韩国"), list.getChildAt(indexOf(list, "新加坡")), list);
        korea.performClick();
        // 日本 and 泰国 stay checked for the assignment.
        int japan = indexOf(list, "日本");
        ((CheckBox) list.getChildAt(japan).findViewById(R.id.item_country_choose_checkBox)).performClick();
        int thailand = indexOf(list, "泰国");
        ((CheckBox) list.getChildAt(thailand).findViewById(R.id.item_country_choose_checkBox)).performClick();
        // OK opens a list dialog of continents; picking one assigns the checked countries, which
        // then leave the chooser's list.
        shadowOf(chooser).clickMenuItem(R.id.menu_country_choose_ok);
        click(latestDialog().getListView(), 0); // 亚洲
        Wait.idle(300);
        assertFalse(names(list).contains("日本"));

        // The preview opens in a second fragment, index 1 in the fragment manager's list, listing
        // the countries assigned to the chosen continent.
        shadowOf(chooser).clickMenuItem(R.id.menu_country_choose_preview);
        click(latestDialog().getListView(), 0);
        Wait.idle(300);
        ListView preview = (ListView) chooser.getSupportFragmentManager().getFragments()
                .get(1).getView().findViewById(R.id.country_chooser_list);
        // Two entries, as many as stayed checked before OK.
        assertEquals(2, preview.getAdapter().getCount());
        // Checked, drawn into the other row as a recycled view, then unchecked: nothing is removed.
        CheckBox first = preview.getChildAt(0).findViewById(R.id.item_country_choose_checkBox);
        first.performClick();
        preview.getAdapter().getView(0, preview.getChildAt(1), preview);
        first.performClick();
        // Remove with nothing checked leaves both entries.
        shadowOf(chooser).clickMenuItem(R.id.menu_country_choose_remove);
        Wait.idle(300);
        assertEquals(2, preview.getAdapter().getCount());
        ((CheckBox) preview.getChildAt(0).findViewById(R.id.item_country_choose_checkBox)).performClick();
        // With one entry checked, remove takes it off the continent and one entry is left.
        shadowOf(chooser).clickMenuItem(R.id.menu_country_choose_remove);
        Wait.idle(300);
        assertEquals(1, preview.getAdapter().getCount());

        // Back leaves the preview for the main list before the export.
        chooser.onBackPressed();
        shadowOf(chooser).clickMenuItem(R.id.menu_country_choose_export);
        // Export writes region.config under the data storage path: one line, beginning with the
        // fields 0, Asia and 亚洲.
        List<String> lines = Files.readAllLines(new File(App.getDataStoragePath() + "region.config").toPath());
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).startsWith("0,Asia,亚洲,"));
    }

    @Test
    public void countryChooserRecreatedShowsOneList() {
        // Recreating the activity must not add its list fragment again, so the manager must hold
        // exactly one fragment afterwards.
        ActivityController<CountryChooser> screen = Robolectric.buildActivity(CountryChooser.class).setup();
        Wait.idle(300);
        screen.recreate();
        Wait.idle(300);
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }
}
