/*
 * Drives the map screen under Robolectric through route jobs. Each test opens MapActivity with an
 * intent, usually installs the Shanghai region and sets a location fix, then taps views and waits
 * with Wait.idle or Wait.until before reading texts through the Steps helpers. Route results are
 * awaited with waitForPlan, which polls until the top RoutePlanFragment shows its result panel.
 * The navigation test binds a RemoteWorkoutService built in the test and checks the Workout it
 * stores. The result-screen tests write a two-point Workout straight into the database with
 * parkToBund. The map field is shared by every helper and replaced on each open.
 */
package com.solvador.map.routing;

import static com.solvador.map.Steps.fix;
import static com.solvador.map.Steps.installMap;
import static com.solvador.map.Steps.login;
import static com.solvador.map.Steps.text;
import static com.solvador.map.Steps.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.routing.RoutingController;
import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.Wait;
import com.solvador.map.db.entity.HistoryNavigationPoint;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.user.activity.MyHistoryActivity;
import com.solvador.map.user.activity.MyInformationActivity;

import im.xingzhe.record.RemoteWorkoutService;
import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Route planning, navigation with recording, arrival, the navigation result and the
 * missing-maps download, through the map screen. The recorder and the arrival check read the wall
 * clock, so they are instrumented to read Robolectric's, which the waits move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"im.xingzhe.record.RemoteWorkoutService", "im.xingzhe.record.calc.",
        "com.solvador.map.routing.calculate."})
public class RoutingJobsTest {
    // Shanghai: People's Park (my position), Nanjing Road (0.5 km) and the Bund (2.1 km)
    private static final double PARK_LAT = 31.2330, PARK_LON = 121.4700;
    // Park to road: 0.002° of latitude is about 0.22 km and 0.005° of longitude is about 0.47 km
    // at this latitude, so about 0.52 km, the 0.5 km above.
    private static final double ROAD_LAT = 31.2350, ROAD_LON = 121.4750;
    // Park to Bund: 0.007° of latitude is about 0.78 km and 0.02° of longitude is about 0.02 ×
    // 111.2 × cos 31.2° ≈ 1.90 km, so about 2.05 km, shown as "2.1 km" and matching the 2063 m in
    // parkToBund.
    private static final double BUND_LAT = 31.2400, BUND_LON = 121.4900;

    // Set by open and read by every helper, so a second open in one test points the helpers at the
    // new activity.
    private MapActivity map;

    @Test
    public void plansDriveAndWalkFromMyPositionAndSwaps() throws IOException {
        open(new Intent());
        // Routes inside Shanghai need this region on the device. Without it, the missing-map offer
        // tested at the end of this class would appear instead of a plan.
        installMap("China_Shanghai", 2);
        // The fix comes before goHere so that the plan's start is filled with my position. Without
        // a fix the start stays empty, as picksEndAndStartFromCollections shows.
        fix(PARK_LAT, PARK_LON);
        goHere("外滩", BUND_LAT, BUND_LON);
        RoutePlanFragment plan = waitForPlan();

        assertEquals("我的位置", text(plan, R.id.map_route_plan_start_edit));
        assertEquals("外滩", text(plan, R.id.map_route_plan_end_edit));
        assertEquals("2.1 km", text(plan, R.id.map_route_plan_drive_distance));
        assertEquals("2 分钟", text(plan, R.id.map_route_plan_drive_time));
        // The walk row is shown here because the trip is under 5 km. At 6.9 km the same container
        // is GONE.
        assertEquals(View.VISIBLE, plan.getView().findViewById(R.id.map_route_result_walk_container).getVisibility());
        assertEquals("2.1 km", text(plan, R.id.map_route_plan_walk_distance));
        assertEquals("24 分钟", text(plan, R.id.map_route_plan_walk_time));
        // only the chosen end goes to history, not my position
        List<HistoryNavigationPoint> history = HistoryNavigationPoint.listAll(HistoryNavigationPoint.class);
        assertEquals(1, history.size());
        assertEquals("外滩", history.get(0).getName());

        // Swapping exchanges the two fields and the controller's start and end, then rebuilds the
        // route. The 1000 ms idle gives that rebuild time to reach BUILT.
        click(plan, R.id.map_route_plan_switch);
        Wait.idle(1000);
        assertEquals("外滩", text(plan, R.id.map_route_plan_start_edit));
        assertEquals("我的位置", text(plan, R.id.map_route_plan_end_edit));
        assertEquals("外滩", RoutingControllerImpl.get().getStartPoint().getTitle());
        assertEquals(RoutingController.BuildState.BUILT, RoutingControllerImpl.get().getBuildState());
    }

    @Test
    public void listsPicksAndClearsRouteHistory() throws IOException {
        open(new Intent());
        installMap("China_Shanghai", 2);
        // Saved before the plan screen opens, so its list loads this point when it first appears.
        new HistoryNavigationPoint(new MapObject(4, "外滩", "", "", BUND_LAT, BUND_LON, "")).saveOrUpdate();
        fix(PARK_LAT, PARK_LON);
        map.findViewById(R.id.map_btn_nav).performClick();
        Wait.idle(300);
        RoutePlanFragment plan = top(map, RoutePlanFragment.class);
        ListView list = (ListView) plan.getView().findViewById(R.id.map_route_plan_list);
        // Three rows are the header, the one saved point and the footer, so the saved point sits
        // at position 1.
        Wait.until(() -> list.getAdapter().getCount() == 3); // header, 外滩, footer
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("外滩", ((TextView) row.findViewById(R.id.item_route_history_name)).getText().toString());

        // Tapping a history row makes it the end, and the route is built from the fix set above.
        list.performItemClick(row, 1, 0);
        plan = waitForPlan();
        assertEquals("外滩", text(plan, R.id.map_route_plan_end_edit));
        assertEquals("2.1 km", text(plan, R.id.map_route_plan_drive_distance));

        // the next plan screen lists it again and clears it
        map.onBackPressed();
        Wait.idle(300);
        map.findViewById(R.id.map_btn_nav).performClick();
        Wait.idle(300);
        ListView list2 = (ListView) top(map, RoutePlanFragment.class).getView().findViewById(R.id.map_route_plan_list);
        Wait.until(() -> list2.getAdapter().getCount() == 3);
        // Position 2 is the footer, whose click asks before clearing all history.
        list2.getAdapter().getView(2, null, list2).performClick(); // the footer
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        // After clearing, only the header and footer remain, and the table is empty too.
        assertEquals(2, list2.getAdapter().getCount());
        assertEquals(0, HistoryNavigationPoint.count(HistoryNavigationPoint.class));
    }

    @Test
    public void picksEndAndStartFromCollections() throws IOException {
        open(new Intent());
        installMap("China_Shanghai", 2);
        // Without a fix the start field stays empty, as asserted after the first pick.
        map.findViewById(R.id.map_btn_nav).performClick(); // no fix yet: no start
        Wait.idle(300);
        RoutePlanFragment plan = top(map, RoutePlanFragment.class);
        View myCollection = plan.getView().findViewById(R.id.map_route_plan_my_collection);

        // logged out: asked to log in
        myCollection.performClick();
        Wait.idle(100);
        // The tap both toasts and starts LoginActivity. started() consumes that start so later
        // checks see the next one.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), started());

        login("p-routing");
        // With both fields empty, the picked point goes to the end.
        pickCollection(myCollection, new MapObject(0, "外滩", "", "", BUND_LAT, BUND_LON, ""));
        assertEquals("外滩", text(plan, R.id.map_route_plan_end_edit));
        assertEquals("", text(plan, R.id.map_route_plan_start_edit));
        // swapping a lone end makes it the start, and back
        click(plan, R.id.map_route_plan_switch);
        Wait.idle(100);
        assertEquals("外滩", text(plan, R.id.map_route_plan_start_edit));
        assertEquals("", text(plan, R.id.map_route_plan_end_edit));
        click(plan, R.id.map_route_plan_switch);
        Wait.idle(100);
        assertEquals("外滩", text(plan, R.id.map_route_plan_end_edit));
        // With the end set and the start empty, this pick fills the start and the route is built.
        // 五角场 lies 0.059° north (about 6.56 km) and 0.024° east (about 2.28 km) of the Bund, so
        // about 6.9 km.
        pickCollection(myCollection, new MapObject(0, "五角场", "", "", 31.2990, 121.5140, ""));
        plan = waitForPlan();
        assertEquals("五角场", text(plan, R.id.map_route_plan_start_edit));
        // over 5 km: driving only
        assertEquals("6.9 km", text(plan, R.id.map_route_plan_drive_distance));
        assertEquals(View.GONE, plan.getView().findViewById(R.id.map_route_result_walk_container).getVisibility());
    }

    @Test
    public void picksStartEndAndCollectionOnTheMap() throws IOException {
        open(new Intent());
        installMap("China_Shanghai", 2);
        fix(PARK_LAT, PARK_LON);
        map.findViewById(R.id.map_btn_nav).performClick();
        Wait.idle(300);
        RoutePlanFragment plan = top(map, RoutePlanFragment.class);

        // The start field opens the point search, which pickOnMap expects on top.
        click(plan, R.id.map_route_plan_start_edit);
        pickOnMap(ROAD_LAT, ROAD_LON, "选择起点");
        click(plan, R.id.map_route_plan_end_edit);
        pickOnMap(BUND_LAT, BUND_LON, "选择终点");
        plan = waitForPlan();
        assertEquals("南京路步行街", text(plan, R.id.map_route_plan_start_edit));
        assertEquals("外滩", text(plan, R.id.map_route_plan_end_edit));
        // A point confirmed on the map carries type 1, unlike the type 4 objects that goHere and
        // the seeded history use.
        assertEquals(1, RoutingControllerImpl.get().getStartPoint().getMapObjectType());

        // a collection point: "add" on the collection screen opens the map picker in that mode
        login("p-routing");
        // Reopening with this extra puts the point search in collection mode. The login just
        // before is needed for saving the point.
        open(new Intent().putExtra(MapActivity.EXTRA_ADD_COLLECTION, 0));
        click(top(map, POISearchFragment.class), R.id.poi_search_map_select);
        Wait.idle(300);
        PoiSelectFragment select = top(map, PoiSelectFragment.class);
        assertEquals("选择收藏点", text(select, R.id.poi_select_title));
        Framework.nativeActivateMapObject(new MapObject(4, "外滩", "景点", "", BUND_LAT, BUND_LON, ""));
        Wait.idle(300);
        assertEquals("外滩", text(select, R.id.poi_select_collect_title));
        click(select, R.id.poi_select_collect);
        Wait.idle(300);
        // The collection is looked up by coordinates written with five decimals, so 31.2400
        // becomes "31.24000".
        assertTrue(MyCollectionObject.selectCollection("31.24000", "121.49000"));
        // started together, the collection screen on top
        assertEquals(MyCollectionActivity.class.getName(), started());
        assertEquals(MyInformationActivity.class.getName(), started());
    }

    @Test
    public void navigatesRecordsAndEndsOnArrival() throws IOException {
        // The service is created here rather than by the system, and the binding below hands its
        // binder to any bindService call from the app, so recording runs in this process.
        RemoteWorkoutService recorder = Robolectric.buildService(RemoteWorkoutService.class).create().get();
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), RemoteWorkoutService.class)
                .putExtra(RemoteWorkoutService.WORKOUT_TYPE, 0);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RemoteWorkoutService.class), recorder.onBind(bind));
        open(new Intent());
        installMap("China_Shanghai", 2);
        // from 0.67 km south of Nanjing Road, north to it in 6 steps of 6 s
        double startLat = ROAD_LAT - 0.006;
        fix(startLat, ROAD_LON);
        goHere("南京路步行街", ROAD_LAT, ROAD_LON);
        RoutePlanFragment plan = waitForPlan();
        click(plan, R.id.map_route_plan_btn_nav);
        Wait.idle(300);
        NavigationFragment nav = top(map, NavigationFragment.class);
        assertNotNull(nav);

        for (int i = 1; i <= 3; i++) {
            // Moves Robolectric's clock by 6 s, which the instrumented recorder and arrival check
            // read, so each fix is 6 s after the previous one.
            Wait.idle(6000);
            fix(startLat + i * 0.001, ROAD_LON);
        }
        // After three steps, 0.003° (about 333.6 m) is left to the road, shown truncated as "333
        // m".
        assertEquals("333 m", text(nav, R.id.nav_panel_turn));
        assertEquals("还剩 333 m", text(nav, R.id.nav_panel_target));
        assertEquals("0 分钟", text(nav, R.id.nav_panel_time));
        assertEquals(-30f, nav.getView().findViewById(R.id.nav_panel_north).getRotation(), 0.01f);

        // closing asks; "continue" keeps navigating, and so does the back key
        click(nav, R.id.btn__close);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button keeps navigating. The recording must go on, since the distance check
        // below counts all six steps.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.idle(6000);
        fix(startLat + 4 * 0.001, ROAD_LON);
        click(nav, R.id.btn__close);
        AlertDialog askAgain = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back on the dialog only dismisses it. A later dialog must be a new one, which the
        // arrival check compares by identity.
        askAgain.onBackPressed();
        // Steps 5 and 6 end at startLat + 0.006, exactly ROAD_LAT, which triggers the arrival
        // dialog.
        for (int i = 5; i <= 6; i++) {
            Wait.idle(6000);
            fix(startLat + i * 0.001, ROAD_LON);
        }
        // arrived: asked to end
        AlertDialog arrived = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(arrived != askAgain && arrived.isShowing());
        arrived.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(300);

        // Exactly one workout with status "32" must exist after ending, and it is the one recorded
        // here.
        List<Workout> saved = new WorkoutDao().query("workStatus=?", "32");
        assertEquals(1, saved.size());
        Workout w = saved.get(0);
        assertEquals(ROAD_LAT, w.getEndLat(), 1e-6);
        // 2 × 5.5 + 4 × 111.2 = 455.8 m, with a tolerance of 5 m.
        assertEquals(2 * 5.5 + 4 * 111.2, w.getDistance(), 5); // the first two count their speed
        // Six fixes were fed during navigation, one per step, so six track points.
        assertEquals(6, new WorkoutDao().getAllPoint(w).size());
        // Ending on arrival clears the route's end point.
        assertNull(RoutingControllerImpl.get().getEndPoint());
        NavResultFragment result = top(map, NavResultFragment.class);
        assertNotNull(result);
        // The result screen shows the recorded distance rounded to whole metres, for example 455.8
        // becomes "456m".
        assertEquals(Math.round(w.getDistance()) + "m", text(result, R.id.nav_end_distance));
    }

    @Test
    public void showsNavigationResultSavesImageAndGoesBackToHistory() {
        // The extra carries a stored Workout, so the result screen opens directly without
        // navigating.
        open(new Intent().putExtra(MapActivity.EXTRA_SHOW_NAVIGATION_HISTORY, parkToBund()));
        NavResultFragment result = top(map, NavResultFragment.class);
        assertEquals("31.24000, 121.49000", text(result, R.id.nav_end_location));
        // 2063 m is shown in km with two decimals: "2.06km".
        assertEquals("2.06km", text(result, R.id.nav_end_distance));
        // 600 000 ms is 10 minutes, so "00:10:00".
        assertEquals("00:10:00", text(result, R.id.nav_end_duration));
        // 2.063 km in 1/6 h is 12.378 km/h, shown as "12.4".
        assertEquals("12.4", text(result, R.id.nav_end_speed));

        click(result, R.id.nav_end_share);
        Wait.idle(500);
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.share_container).getVisibility());
        // While the share panel is visible, back only hides it and the result screen stays.
        map.onBackPressed(); // hides the share panel only
        Wait.idle(500);
        assertNotNull(top(map, NavResultFragment.class));

        click(result, R.id.nav_end_save);
        // Saving finishes on its own, so the test polls for the toast whose text starts with
        // "已保存到" instead of idling a fixed time.
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存到"));
        // The saved image is a NAV_*.jpg under IMG/shot in the app's data storage path. Exactly
        // one must be there, and it must not be empty.
        File[] shots = new File(App.getDataStoragePath() + "IMG/shot").listFiles((d, n) -> n.startsWith("NAV_") && n.endsWith(".jpg"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);

        // Back from the result starts the history screen and the information screen. The two
        // started() calls read them in the order asserted.
        click(result, R.id.nav_end_back);
        assertEquals(MyHistoryActivity.class.getName(), started());
        assertEquals(MyInformationActivity.class.getName(), started());
    }

    @Test
    public void leavingTheResultWhileItsMapImageLoads() throws InterruptedException {
        open(new Intent().putExtra(MapActivity.EXTRA_SHOW_NAVIGATION_HISTORY, parkToBund()));
        NavResultFragment result = top(map, NavResultFragment.class);
        // Save and back are tapped with no idle between them, so the screen is left while its map
        // image is still being made.
        click(result, R.id.nav_end_save);
        click(result, R.id.nav_end_back);
        // A real-time sleep, not a clock move, lets the map image come in while the screen is
        // still being removed.
        Thread.sleep(1000); // the map image arrives before the screen is gone
        Wait.idle(500);
        assertNull(top(map, NavResultFragment.class));
        // The latest toast is still the in-progress one, so no "saved" toast followed after
        // leaving.
        assertEquals("正在生成分享图片…", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void routeNeedingMapsOffersDownloadsRetriesAndBuilds() {
        open(new Intent());
        // Malé to a resort 3 km away: the Maldives map is not on the device; its first download fails
        fix(4.1755, 73.5093);
        goHere("Resort", 4.2025, 73.5093);
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("该路线需要一张尚未下载的地图。",
                ((TextView) offer.findViewById(R.id.dialog_error_msg)).getText().toString());
        ListView maps = (ListView) offer.findViewById(R.id.dialog_error_maps_list);
        // The offer lists exactly one missing map, the Maldives.
        assertEquals(1, maps.getAdapter().getCount());
        assertEquals("Maldives", ((CountryItem) maps.getAdapter().getItem(0)).id);

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.idle(100);
        AlertDialog downloading = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(downloading != offer && downloading.isShowing());
        ListView rows = downloading.getListView();
        // Status 3 is the failed state of the first download. The test waits for it before
        // retrying.
        Wait.until(() -> ((CountryItem) rows.getAdapter().getItem(0)).status == 3);
        rows.performItemClick(null, 0, 0); // retry the failed map
        Wait.until(() -> !downloading.isShowing());
        // Status 5 is the same value that the search tests' download helper waits for.
        assertEquals(5, CountryItem.fill("Maldives").status);

        RoutePlanFragment plan = waitForPlan();
        // 4.2025 − 4.1755 = 0.027° of latitude, about 3.0 km, so "3.0 km".
        assertEquals("3.0 km", text(plan, R.id.map_route_plan_drive_distance));
        assertEquals("3 分钟", text(plan, R.id.map_route_plan_drive_time));
    }

    private void open(Intent intent) {
        // setup() runs the activity through create, start and resume. The idle after it lets
        // posted startup work run before any tap.
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        Wait.idle(300);
    }

    /** Taps a place on the main map and "go here". */
    private void goHere(String name, double lat, double lon) {
        // Activating the object shows the main screen's place panel, whose go-here button opens
        // the route plan.
        Framework.nativeActivateMapObject(new MapObject(4, name, "", "", lat, lon, ""));
        Wait.idle(300);
        map.findViewById(R.id.map_main_poi_go_here).performClick();
        Wait.idle(100);
    }

    /** In the open point search: "pick on the map", move the map there and confirm. */
    private void pickOnMap(double lat, double lon, String title) {
        // Expects the point search opened by a start or end field to be on top. The title check
        // tells which field the pick fills.
        Wait.idle(300);
        click(top(map, POISearchFragment.class), R.id.poi_search_map_select);
        Wait.idle(300);
        PoiSelectFragment select = top(map, PoiSelectFragment.class);
        assertEquals(title, text(select, R.id.poi_select_title));
        // Zoom 17 centres the map on the point, and OK confirms whatever point lies under the
        // centre.
        Framework.nativeZoomToPoint(lat, lon, 17, true);
        click(select, R.id.poi_select_ok);
        Wait.idle(300);
    }

    /** My collection, as its list hands back the tapped point. */
    private void pickCollection(View myCollection, MapObject point) {
        myCollection.performClick();
        // The tap must start MyCollectionActivity for a result. The test then hands back RESULT_OK
        // with the point under the "map_object" extra, as a real pick would.
        Intent request = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(MyCollectionActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(map).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("map_object", point));
        Wait.idle(100);
    }

    /** Waits for the top route plan screen to show its result panel. */
    private RoutePlanFragment waitForPlan() {
        // Waits until the top plan screen has a view and a visible result panel, so callers read
        // distances and times only after a route is built.
        Wait.until(() -> {
            RoutePlanFragment plan = top(map, RoutePlanFragment.class);
            return plan != null && plan.getView() != null
                    && plan.getView().findViewById(R.id.map_route_plan_container).getVisibility() == View.VISIBLE;
        });
        return top(map, RoutePlanFragment.class);
    }

    private String started() {
        // Throws a NullPointerException if no activity was started since the last call.
        return shadowOf(map).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    /** A workout of the history list: 2063 m in 10 min from the park to the Bund. */
    private static Workout parkToBund() {
        // The workout is inserted first so it has an id for its points to refer to. The update at
        // the end then stores the start, end, distance and duration.
        WorkoutDao dao = new WorkoutDao();
        Workout w = new Workout("u-routing");
        w.setUuid("nav-result-1");
        dao.insert(w);
        // The two fix times are 600 000 ms apart, the same 10 minutes as the duration added below.
        TrackPoint a = point(w, 1_000_000, PARK_LAT, PARK_LON), b = point(w, 1_600_000, BUND_LAT, BUND_LON);
        dao.savePoints(Arrays.asList(a, b));
        w.setStartPoint(a);
        w.setEndPoint(b);
        w.addDistance(2063);
        w.addDuration(600_000);
        dao.update(w);
        return w;
    }

    private static TrackPoint point(Workout w, long time, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each point keeps the Location's time in ms, its latitude and longitude, and the
        // workout's id.
        return new TrackPoint(w.getId(), l);
    }
}
