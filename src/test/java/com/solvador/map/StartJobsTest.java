/*
 * Checks the app's start path and the main map screen's controls under Robolectric. launch builds
 * LaunchActivity, waits for it to finish and returns the intent it started, while openMap builds
 * MapActivity straight from an intent with no splash. click and tap run the looper for 500 ms
 * after acting, so the screen's posted work lands before the asserts. The two start tests rely on
 * the database keeping its rows between two launch calls in one test. A class-level hook installs
 * a default uncaught-exception handler before the crash-log test's own sandbox loads CrashHandler.
 */
package com.solvador.map;

import static com.solvador.map.Steps.text;
import static com.solvador.map.Steps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.solvador.map.db.entity.CategoryMap;
import com.solvador.map.db.entity.CityIndex;
import com.solvador.map.db.entity.MapRegion;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.routing.RoutePlanFragment;
import com.solvador.map.user.activity.MyInformationActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The app's start (splash, seed import, welcome) and the main screen's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /** Runs the splash until it leaves and returns the screen it starts. */
    private static Intent launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Wait.until(launch::isFinishing);
        // This is null when the splash finished without starting a screen, and callers then fail
        // on getComponent.
        return shadowOf(launch).getNextStartedActivity();
    }

    /** The map screen as the splash opens it on a later start. */
    private static MapActivity openMap() {
        // No seed import runs on this path, so tests that need seed tables must run the splash
        // first.
        MapActivity map = Robolectric.buildActivity(MapActivity.class,
                new Intent(App.get(), MapActivity.class)).setup().get();
        Wait.idle(500);
        return map;
    }

    private static void click(MapActivity map, int id) {
        map.findViewById(id).performClick();
        Wait.idle(500);
    }

    private static void tap(MapObject object) {
        // Activates the object through the Framework call rather than a touch on the map view; the
        // idle lets the screen draw its response.
        Framework.nativeActivateMapObject(object);
        Wait.idle(500);
    }

    @Test
    public void firstStartImportsSeedsAndGoesThroughWelcome() {
        Intent next = launch();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The first launch fills all three seed tables before the splash leaves, so each count
        // must be above zero.
        assertTrue(MapRegion.count(MapRegion.class) > 0);
        assertTrue(CityIndex.count(CityIndex.class) > 0);
        assertTrue(CategoryMap.count(CategoryMap.class) > 0);
        // Exactly one region row has country_id Japan, so the import wrote that row once.
        assertEquals(1, MapRegion.find(MapRegion.class, "country_id = ?", "Japan").size());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        welcome.findViewById(R.id.welcome_start).performClick();
        Intent map = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The default false makes a missing extra fail, so the welcome screen must pass
        // KEY_FIRST_LAUNCH set to true.
        assertTrue(map.getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, false));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).setup().get();
        Wait.idle(500);
        assertEquals(getString(R.string.search), text(activity.getWindow().getDecorView(), R.id.map_main_search));
    }

    @Test
    public void laterStartGoesStraightToMap() {
        // A first launch whose region count becomes the baseline for the second start.
        launch();
        long regions = MapRegion.count(MapRegion.class);

        Intent next = launch();

        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        // With a default of true, this passes only when the intent carries the extra and it is
        // false.
        assertFalse(next.getBooleanExtra(LaunchActivity.KEY_FIRST_LAUNCH, true));
        // An unchanged count shows that the second launch did not import the seeds again.
        assertEquals(regions, MapRegion.count(MapRegion.class));
    }

    @Test
    public void mapAndMineOpenTheirScreens() {
        MapActivity map = openMap();
        // Each started intent is popped as it is read, so the second check sees only the intent
        // from the mine button.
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
        // Each coordinate shows with five decimals: 39.9163 is padded to 39.91630 and 116.397128
        // rounds to 116.39713, joined by " - ".
        assertEquals("39.91630 - 116.39713", text(panel, R.id.map_main_poi_latlng));

        // no fix yet: planning opens with the destination and asks to wait for the location
        click(map, R.id.map_main_poi_go_here);
        assertEquals(getString(R.string.wait_for_located), ShadowToast.getTextOfLatestToast());
        // top returns the topmost fragment that is not hidden, and null if that fragment is not a
        // RoutePlanFragment, so getView below would then throw.
        RoutePlanFragment plan = top(map, RoutePlanFragment.class);
        assertEquals("故宫博物院", text(plan.getView(), R.id.map_route_plan_end_edit));
        // With no location the start field stays empty.
        assertEquals("", text(plan.getView(), R.id.map_route_plan_start_edit));

        // Back leaves the planning opened by go_here before the second button is clicked.
        map.onBackPressed();
        Wait.idle(500);
        click(map, R.id.map_main_poi_go_from);
        plan = top(map, RoutePlanFragment.class);
        // Going from the place fills the start field instead of the end field.
        assertEquals("故宫博物院", text(plan.getView(), R.id.map_route_plan_start_edit));
    }

    @Test
    public void mapTapSwitchesFullScreen() {
        MapActivity map = openMap();
        // Clicks on the map view toggle: the first hides the search and bottom bars and the second
        // shows both again.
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
        // No map file is installed yet, so the update badge stays hidden.
        assertEquals(View.GONE, map.findViewById(R.id.map_btn_map_red).getVisibility());
        // Finished so that the badge is read from a new screen built after the map file exists.
        map.finish();

        // Version 1 is below the version 2 that Steps gives the world's maps, so Japan_Kanto has
        // an update.
        Steps.installMap("Japan_Kanto", 1);
        map = openMap();
        assertEquals(View.VISIBLE, map.findViewById(R.id.map_btn_map_red).getVisibility());
    }

    /** The previous handler, as the system has one: CrashHandler takes it when its class loads. */
    @BeforeClass
    public static void setPreviousHandler() {
        // A handler that does nothing with the thread or exception it is given.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> { });
    }

    /** A sandbox of its own, so that CrashHandler loads after setPreviousHandler. */
    @Test
    @Config(instrumentedPackages = "com.solvador.map.CrashHandler")
    public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
        // The exception is handed straight to the installed default handler instead of being
        // thrown, so the test thread keeps running and can read the log.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("boom at start"));

        // Each check passes the whole log text as its failure message, so a mismatch shows what
        // was written.
        File log = new File(App.getDataStoragePath() + "log/crash.log");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Error: boom at start"));
        assertTrue(text, text.contains("java.lang.IllegalStateException"));
        assertTrue(text, text.contains("=  end  ="));
    }

    private static String getString(int id) {
        return App.get().getString(id);
    }
}
