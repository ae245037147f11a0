package com.solvador.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.CityIndex;
import com.solvador.map.db.entity.MapRegion;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.db.entity.User;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.routing.RoutePlanFragment;
import com.solvador.map.search.NearSearchFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyInformationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Issue 7: the app's start (splash, seed import, welcome) and the main screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Runs the splash until it leaves and returns the screen it starts. */
    private static Intent launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Wait.until(launch::isFinishing);
        return shadowOf(launch).getNextStartedActivity();
    }

    /** The map screen as the splash opens it on a later start. */
    private static MapActivity openMap() {
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent(App.get(), MapActivity.class)).setup().get();
        Wait.idle(500);
        return map;
    }

    private static <T extends Fragment> T topCoverage(MapActivity map, Class<T> type) {
        List<Fragment> fragments = map.getSupportFragmentManager().getFragments();
        Fragment top = fragments.get(fragments.size() - 1);
        assertTrue(top.getClass().getName(), type.isInstance(top));
        assertTrue(top.isVisible());
        return type.cast(top);
    }

    private static void click(MapActivity map, int id) {
        map.findViewById(id).performClick();
        Wait.idle(500);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) App.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Wait.idle(200);
    }

    private static void tap(MapObject object) {
        Framework.nativeActivateMapObject(object);
        Wait.idle(500);
    }

    @Test
    public void firstStartImportsSeedsAndGoesThroughWelcome() {
        Intent next = launch();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(MapRegion.count(MapRegion.class) > 0);
        assertTrue(CityIndex.count(CityIndex.class) > 0);
        assertTrue(CategoryMap.count(CategoryMap.class) > 0);
        assertEquals(1, MapRegion.find(MapRegion.class, "country_id = ?", "Japan").size());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.welcome_start).performClick();
        Intent map = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, false));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        Wait.idle(500);
        assertEquals(getString(R.string.search), text(activity.getWindow().getDecorView(), R.id.map_main_search));
    }

    @Test
    public void laterStartGoesStraightToMap() {
        launch();
        long regions = MapRegion.count(MapRegion.class);

        Intent next = launch();

        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, true));
        assertEquals(regions, MapRegion.count(MapRegion.class));
    }

    @Test
    public void searchBarOpensNearbySearch() {
        MapActivity map = openMap();
        click(map, R.id.map_main_search);
        topCoverage(map, NearSearchFragment.class);
    }

    @Test
    public void navPlansFromMyPosition() {
        MapActivity map = openMap();
        fix(39.9163, 116.3972);
        click(map, R.id.map_btn_nav);
        RoutePlanFragment plan = topCoverage(map, RoutePlanFragment.class);
        assertEquals("我的位置", text(plan.getView(), R.id.map_route_plan_start_edit));
    }

    @Test
    public void mapAndMineOpenTheirScreens() {
        MapActivity map = openMap();
        click(map, R.id.map_btn_map);
        assertEquals(OfflineMapActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        click(map, R.id.map_btn_mine);
        assertEquals(MyInformationActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappedObjectShowsPoiPanelAndGoesHereOrFrom() {
        MapActivity map = openMap();
        tap(new MapObject(1, "故宫博物院", "景点", "", 39.9163, 116.397128, ""));

        View panel = map.findViewById(R.id.map_main_poi_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("故宫博物院", text(panel, R.id.map_main_poi_title));
        assertEquals("39.91630 - 116.39713", text(panel, R.id.map_main_poi_latlng));

        // no fix yet: planning opens with the destination and asks to wait for the location
        click(map, R.id.map_main_poi_go_here);
        assertEquals(getString(R.string.wait_for_located), ShadowToast.getTextOfLatestToast());
        RoutePlanFragment plan = topCoverage(map, RoutePlanFragment.class);
        assertEquals("故宫博物院", text(plan.getView(), R.id.map_route_plan_end_edit));
        assertEquals("", text(plan.getView(), R.id.map_route_plan_start_edit));

        map.onBackPressed();
        Wait.idle(500);
        click(map, R.id.map_main_poi_go_from);
        plan = topCoverage(map, RoutePlanFragment.class);
        assertEquals("故宫博物院", text(plan.getView(), R.id.map_route_plan_start_edit));
    }

    @Test
    public void collectWhenLoggedOutOpensLogin() {
        MapActivity map = openMap();
        tap(new MapObject(1, "天安门广场", "景点", "", 39.9055, 116.3976, ""));
        click(map, R.id.map_main_poi_collect);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertEquals(getString(R.string.toast_message_hint_login), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectTogglesTheSavedPoint() {
        launch(); // seeds the categories the collect looks up
        User user = new User();
        user.setProfileNo("start-" + System.nanoTime());
        user.setToken("token");
        App.get().setUser(user);
        MapActivity map = openMap();
        MapObject square = new MapObject(1, "天安门广场", "景点", "", 39.9055, 116.3976, "");

        tap(square);
        click(map, R.id.map_main_poi_collect);
        List<MyCollectionObject> saved = MyCollectionObject.getCollectionsByProfileNumNoOrder(user.getProfileNo());
        assertEquals(1, saved.size());
        assertEquals("天安门广场", saved.get(0).getTitle());
        assertEquals("39.90550", saved.get(0).getLatitude());
        assertEquals("116.3976", saved.get(0).getLongitude());
        assertEquals(MyCollectionObject.CATEGORY_SCENIC_SPOT, saved.get(0).getCategoryType());
        assertEquals(1, BookmarkManager.INSTANCE.getCategory(0).getSize());
        assertEquals(View.GONE, map.findViewById(R.id.map_main_poi_panel).getVisibility());
        Wait.until(() -> MyCollectionObject.getById(saved.get(0).getId()).isSynchronization());
        assertTrue(MyCollectionObject.getById(saved.get(0).getId()).getServerId() > 0);

        // shown again it is marked collected; a second collect removes it
        tap(square);
        assertEquals(getString(R.string.already_collection), text(map.findViewById(R.id.map_main_poi_panel), R.id.map_main_poi_collect));
        click(map, R.id.map_main_poi_collect);
        assertTrue(MyCollectionObject.getCollectionsByProfileNumNoOrder(user.getProfileNo()).isEmpty());
    }

    @Test
    public void mapTapSwitchesFullScreen() {
        MapActivity map = openMap();
        click(map, R.id.map_view);
        assertEquals(View.GONE, map.findViewById(R.id.map_main_search_container).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.map_main_bottom_container).getVisibility());
        click(map, R.id.map_view);
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_main_search_container).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_main_bottom_container).getVisibility());
    }

    @Test
    public void updateBadgeFollowsEngineUpdateInfo() throws Exception {
        MapActivity map = openMap();
        assertEquals(View.GONE, map.findViewById(R.id.map_btn_map_red).getVisibility());
        map.finish();

        File file = new File(App.getDataStoragePath() + "maps/Japan_Kanto.map");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("version=1\n");
        }
        map = openMap();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_btn_map_red).getVisibility());
    }

    /** The previous handler, as the system has one: CrashHandler takes it when its class loads. */
    @BeforeClass
    public static void setPreviousHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
    }

    /** A sandbox of its own, so that CrashHandler loads after setPreviousHandler. */
    @Test
    @Config(instrumentedPackages = "com.solvador.map.CrashHandler")
    public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom at start"));

        File log = new File(App.getDataStoragePath() + "log/crash.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Error: boom at start"));
        assertTrue(text, text.contains("java.lang.IllegalStateException"));
        assertTrue(text, text.contains("=  end  ="));
    }

    @Test
    public void failedDownloadIsNotified() {
        openMap();
        MapManager.nativeDownload("Maldives");
        NotificationManager nm = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(() -> !shadowOf(nm).getAllNotifications().isEmpty());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(3, CountryItem.fill("Maldives").status);
        assertTrue(shadowOf(n).getContentText().toString().contains(MapManager.nativeGetName("Maldives")));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(OfflineMapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Maldives", open.getStringExtra(OfflineMapActivity.EXTRA_COUNTRY));
    }

    private static String getString(int id) {
        return App.get().getString(id);
    }
}
