/*
 * Drives the app's collections list, navigation history and SyncService through Robolectric
 * against the HTTP server of TestApp.server, and checks each change in three places: the local
 * MyCollectionObject and Workout rows, the bookmarks of category 0, and the ids the server lists.
 * Each test first logs in a fresh account with login(), which also queues a SyncService start.
 * Tests that want a later sync clear the started services, take the next one with nextSync, then
 * execute it with run. Data from another device goes straight to the server through api(), while
 * local data is written by localCollection and workout.
 */
package com.solvador.map.user;

import static com.solvador.map.Steps.text;
import static com.solvador.map.Steps.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.ralvalor.lib.maps.BaseApplication;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.Steps;
import com.solvador.map.TestApp;
import com.solvador.map.Wait;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.db.entity.User;
import com.solvador.map.main.MainFragment;
import com.solvador.map.routing.NavResultFragment;
import com.solvador.map.search.POISearchFragment;
import com.solvador.map.sync.SyncService;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.user.activity.MyHistoryActivity;
import com.solvador.map.user.activity.MyInformationActivity;

import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Collections, navigation history and their sync, logged in with an account the server
 * stand-in issued; another device's data is seeded through the stand-in's HTTP API.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionHistorySyncJobsTest {
    /**
     * Shared by the mobile numbers of login() and the uuids of workout(). incrementAndGet hands
     * out each value once per run, and the start taken from the clock modulo 10,000,000 makes
     * values differ between runs. For example, a clock ending in 1234567 gives the mobile
     * 13901234568 first.
     */
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.currentTimeMillis() % 10000000));
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * T0 is the start of the newest seeded workout and DAY is one day in milliseconds, so
     * workout(n) starts n days earlier; DAY is long, so n * DAY is computed in long.
     */
    private static final long T0 = 1715500000000L, DAY = 86400000L;
    /**
     * These are the task bits SyncService reads from EXTRA_TASK_ID; login's sync carries both as
     * HISTORY | COLLECTIONS, while opening the history or the collections list starts one alone.
     */
    private static final int HISTORY = SyncService.TASK_SYNC_WORKOUT, COLLECTIONS = SyncService.TASK_SYNC_COLLECTION;

    /**
     * The application under test, fetched anew before each test.
     */
    private App app;
    /**
     * The logged-in account's profile number, null until login() runs; the seed helpers and
     * serverIds put it into rows and requests.
     */
    private String profileNo;

    @Before
    public void setUp() {
        app = App.get();
        // Wi-Fi by default, since the sync that login starts does its work only on Wi-Fi;
        // loginStartsSyncOfBothOnlyOnWifi switches it off before logging in.
        wifi(true);
    }

    private void login() throws Exception {
        // An 11-digit number: "139" followed by the next SEQ value padded to 8 digits.
        String mobile = String.format(Locale.US, "139%08d", SEQ.incrementAndGet());
        // The code must be requested before lastCode can return it; the response is closed because
        // only its effect on the server matters.
        BaseHttpClient.sendVerifyCode(mobile).execute().close();
        // Signs in with the code the server recorded for this number and reads the whole reply
        // body as one string.
        String body = BaseHttpClient.loginByAuthorCode(mobile, TestApp.server.lastCode(mobile)).execute().body().string();
        User user = new User(new org.json.JSONObject(body).getJSONObject("data"));
        // Setting the user logs in, after which the tests find a SyncService start with both task
        // bits queued.
        app.setUser(user);
        profileNo = user.getProfileNo();
    }

    private void wifi(boolean on) {
        // Marks the active network as connected, of type Wi-Fi or mobile; only the type changes,
        // so the app still sees a connection when on is false.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The next started service, a SyncService for the given task bits. */
    private Intent nextSync(int task) {
        // Takes the oldest start still queued on the shadow application, so an earlier start such
        // as login's must be consumed or cleared first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), intent.getComponent().getClassName());
        // Compares the whole bit set, so a start with both bits does not match a request for one;
        // a missing extra reads as 0.
        assertEquals(task, intent.getIntExtra(SyncService.EXTRA_TASK_ID, 0));
        return intent;
    }

    /** Runs SyncService with the intent as the system would, until it stops itself. */
    private static void run(Intent intent) {
        // Creates the service and delivers the intent with flags 0 and start id 1, as a single
        // system start would.
        SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
        // Blocks until the service calls stopSelf, which ends its sync work.
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        // Gives the main looper time to deliver what the sync posted, such as the broadcast that
        // reloads the collections list.
        Wait.idle(300);
    }

    /** GET, or POST of json, to the server stand-in's map API. */
    private static String api(String path, String json) {
        // The URL is TestApp.server's base URL plus "api/v1/" plus path; with json null the
        // request stays a GET.
        Request.Builder b = new Request.Builder().url(TestApp.server.baseUrl() + "api/v1/" + path);
        if (json != null) b.post(RequestBody.create(MediaType.parse("application/json"), json));
        try {
            return HTTP.newCall(b.build()).execute().body().string();
        } catch (IOException e) {
            // An I/O failure fails the test at once.
            throw new AssertionError(e);
        }
    }

    private JSONArray serverIds(String kind) {
        // Lists the ids the server holds for the account under kind, "collectionPoint" or "track",
        // taken from the "data" array of the reply.
        return JSON.parseObject(api(kind + "/listId?profileNo=" + profileNo, null)).getJSONArray("data");
    }

    /** A collection saved on another device of the user. */
    private void seedCollection(String name, double lat, double lon) {
        // Posts the point straight to the server, so the app learns of it only through a sync;
        // latitude and longitude go in as JSON numbers.
        api("collectionPoint/", "{\"profileNo\":\"" + profileNo + "\",\"name\":\"" + name + "\",\"latitude\":" + lat
                + ",\"longitude\":" + lon + ",\"type\":1}");
    }

    /** A point collected on this phone and not uploaded yet. */
    private void localCollection(String title, String lat, String lon) {
        // Saves the row as a point collected offline looks: owned by profileNo and marked
        // NOT_SYNCHRONIZATION, so the next collection sync uploads it.
        MyCollectionObject c = new MyCollectionObject();
        c.setTitle(title);
        c.setLatitude(lat);
        c.setLongitude(lon);
        c.setProfileNo(profileNo);
        c.setSynchronization(MyCollectionObject.NOT_SYNCHRONIZATION);
        c.save();
        // Adds the matching bookmark too, since the tests compare bookmarks() with the saved rows;
        // the string coordinates are parsed for it.
        BookmarkManager.INSTANCE.addNewBookmark(title, Double.parseDouble(lat), Double.parseDouble(lon));
    }

    /** A finished recorded workout with two points, started n days before T0. */
    private static Workout workout(String userId, int n, int uploadStatus) {
        Workout w = new Workout(userId);
        // A unique uuid, which also names the map image IMG/nav/<uuid>.jpg that the history tests
        // look for.
        w.setUuid("w-" + SEQ.incrementAndGet());
        // For n = 1 the start is T0 - DAY, the date of the history's newest row until an n = 0
        // workout is added.
        w.setStartTime(T0 - n * DAY);
        w.setStartLat(39.9);
        w.setStartlng(116.4);
        // The end latitude moves by n / 1000, for example 39.911 for n = 1, which the history row
        // prints as "39.91100, 116.41000".
        w.setEndLat(39.91 + n / 1000.0);
        w.setEndLng(116.41);
        // 1500 m over 600000 ms (10 minutes) shows as "1.50km", "00:10:00" and a speed of "9.0",
        // since 1.5 km in 1/6 h is 9 km/h.
        w.setDistance(1500);
        w.setDuration(600000);
        w.setWorkStatus(32);
        // The sync tests pass 1 for a workout the sync still has to send, and they expect
        // uploadStatus 3 on such rows after a sync.
        w.setUploadStatus(uploadStatus);
        WorkoutDao dao = new WorkoutDao();
        // The points are added after the insert and reference the row by w.getId().
        dao.insert(w);
        for (int i = 0; i < 2; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            // There are two points, (39.9, 116.4) and (39.91, 116.41), i / 100 apart.
            l.setLatitude(39.9 + i / 100.0);
            l.setLongitude(116.4 + i / 100.0);
            dao.addPoint(new TrackPoint(w.getId(), l));
        }
        return w;
    }

    private static List<MyCollectionObject> local() {
        // Every MyCollectionObject row, read fresh on each call so Wait.until sees new writes.
        return MyCollectionObject.listAll(MyCollectionObject.class);
    }

    private static int bookmarks() {
        // The bookmark count in category 0, where both collecting in the app and localCollection
        // put their bookmarks.
        return BookmarkManager.INSTANCE.getCategory(0).getSize();
    }

    /** Lets the pull-to-refresh header's animations end. */
    private static void settle() {
        Wait.idle(2500);
    }

    private MyCollectionActivity openCollections(boolean forCaller) {
        // With forCaller true the activity acts as a picker that finishes with the chosen point as
        // its result; with false, a tap opens the point on the map.
        Intent intent = new Intent(app, MyCollectionActivity.class).putExtra(MyCollectionActivity.FRAGMENT_TO_COLLECTION, forCaller);
        // setup() takes the activity through create, start and resume, so it starts loading its
        // list before settle().
        MyCollectionActivity a = Robolectric.buildActivity(MyCollectionActivity.class, intent).setup().get();
        settle();
        return a;
    }

    private static View collectionRow(Activity a, int position) {
        // getChildAt counts the rows laid out on screen, not adapter positions, so position means
        // the n-th visible row.
        return ((ListView) a.findViewById(R.id.listView)).getChildAt(position).findViewById(R.id.collectionItem);
    }

    private static String title(Activity a, int position) {
        return text(collectionRow(a, position), R.id.collectionTitle);
    }

    private static MyHistoryActivity openHistory() {
        MyHistoryActivity a = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
        settle();
        return a;
    }

    private static View historyRow(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition finds only rows that are laid out, so the position must
        // be on screen; the tests scroll to 0 before reading row 0 after a reload.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger pulling the view down by 390 px and letting go. */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Sends 21 events, one every 20 px from y 10 to 410: DOWN at 10, UP at 410 and MOVE
        // between. y is capped at 400, so the finger travels 390 px and lifts where the last move
        // ended, and event times advance with y.
        for (int y = 10; y <= 410; y += 20) {
            int action = y == 10 ? MotionEvent.ACTION_DOWN : y == 410 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, 100, Math.min(y, 400), 0));
        }
    }

    /** A finger put on the view and moved up by 100 px, held there until lift(view). */
    private static void hold(View view) {
        long t = SystemClock.uptimeMillis();
        // Pressed at y 200 and moved to y 100 half a second later; with no UP the list stays in a
        // drag, which is how the history sync test has the sync's update arrive mid-gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 100, 100, 0));
    }

    private static void lift(View view) {
        long t = SystemClock.uptimeMillis();
        // Ends the gesture at the point where hold left the finger.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static MapActivity openMap(Intent intent) {
        // Opens on the given intent, then waits 500 ms for the map screen's fragments before they
        // are checked.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        Wait.idle(500);
        return map;
    }

    private static String started(Activity a) {
        // Pops the next started activity, so successive calls return the starts in order.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    // ---- collect a point ----

    @Test
    public void collectFromPoiPanelSavesBookmarksUploadsAndUncollectRemovesAll() throws Exception {
        Steps.seed(); // the categories that collecting looks up
        login();
        MapActivity map = openMap(new Intent(app, MapActivity.class));
        // A POI of type "景点", which the seeded categories map to CATEGORY_SCENIC_SPOT.
        MapObject poi = new MapObject(1, "故宫博物院", "景点", "", 39.9163, 116.3972, "");
        // Activating it opens the POI panel, whose collect button shows whether the point is
        // collected.
        Framework.nativeActivateMapObject(poi);
        Wait.idle(500);
        TextView collect = map.findViewById(R.id.map_main_poi_collect);
        assertEquals(app.getString(R.string.collect), collect.getText().toString());
        collect.performClick();
        // Collecting is finished once the server lists one id and the local row is marked
        // synchronized.
        Wait.until(() -> serverIds("collectionPoint").size() == 1 && local().get(0).isSynchronization());
        assertEquals("故宫博物院", local().get(0).getTitle());
        assertEquals(MyCollectionObject.CATEGORY_SCENIC_SPOT, local().get(0).getCategoryType());
        // The local row keeps the server id it received at upload.
        assertEquals(serverIds("collectionPoint").getLongValue(0), local().get(0).getServerId());
        assertEquals(1, bookmarks());

        // Activating the same point again reloads the panel, which now shows it as collected.
        Framework.nativeActivateMapObject(poi);
        Wait.idle(500);
        assertEquals(app.getString(R.string.already_collection), collect.getText().toString());
        collect.performClick();
        // A second tap uncollects, removing the server entry, the local row and the bookmark.
        Wait.until(() -> serverIds("collectionPoint").isEmpty());
        assertTrue(local().isEmpty());
        assertEquals(0, bookmarks());
    }

    // ---- the collections list ----

    @Test
    public void collectionsListNewestFirstAndEmptyState() throws Exception {
        login();
        // With no rows, the empty layout replaces the list.
        MyCollectionActivity empty = openCollections(false);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyCollectionLayout).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listView).getVisibility());

        localCollection("older", "39.90000", "116.40000");
        localCollection("newer", "31.23000", "121.47000");
        // A new activity loads the two rows, and the one saved last is listed first.
        MyCollectionActivity a = openCollections(false);
        assertEquals(View.GONE, a.findViewById(R.id.emptyCollectionLayout).getVisibility());
        assertEquals("newer", title(a, 0));
        assertEquals("older", title(a, 1));
    }

    @Test
    public void pickCollectionForSearchCallerReturnsMapObject() throws Exception {
        login();
        localCollection("home", "31.23000", "121.47000");
        // In picker mode the tap finishes with RESULT_OK and the point as "map_object".
        MyCollectionActivity a = openCollections(true);
        collectionRow(a, 0).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        MapObject picked = shadowOf(a).getResultIntent().getParcelableExtra("map_object");
        assertEquals("home", picked.getTitle());
        // The stored strings "31.23000" and "121.47000" come back as these doubles.
        assertArrayEquals(new double[]{31.23, 121.47}, new double[]{picked.getLat(), picked.getLon()}, 1e-9);
    }

    @Test
    public void showCollectionOnMap() throws Exception {
        login();
        localCollection("home", "31.23000", "121.47000");
        MyCollectionActivity a = openCollections(false);
        // Outside picker mode the tap starts MapActivity instead of finishing.
        collectionRow(a, 0).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), show.getComponent().getClassName());
        MapActivity map = openMap(show);
        assertEquals("home", text(map.getWindow().getDecorView(), R.id.map_main_poi_title));
        // The map is centred on the point, and the panel shows its title.
        assertArrayEquals(new double[]{31.23, 121.47}, Framework.nativeGetScreenRectCenter(), 1e-9);
    }

    @Test
    public void addCollectionThroughSearch() throws Exception {
        Steps.seed(); // the categories that collecting looks up
        login();
        MyCollectionActivity a = openCollections(false);
        // The add button opens the map screen on the search page, with the my-location entry
        // hidden.
        shadowOf(a).clickMenuItem(R.id.collectionAddBtn);
        MapActivity map = openMap(shadowOf(a).getNextStartedActivity());
        assertNotNull(top(map, POISearchFragment.class));
        assertEquals(View.GONE, map.findViewById(R.id.poi_search_my_loc).getVisibility());
        EditText input = map.findViewById(R.id.poi_search_input);
        input.setText("故宫");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = map.findViewById(R.id.poi_search_result_list);
        // Result rows come after the list's header views, so the first result is at index first.
        int first = results.getHeaderViewsCount();
        Wait.until(() -> results.getAdapter().getCount() > first);
        Wait.idle(300);
        // Choosing a result collects it and uploads it to the server.
        results.performItemClick(results.getChildAt(first), first, 0);
        Wait.until(() -> serverIds("collectionPoint").size() == 1);
        assertEquals("故宫博物院", local().get(0).getTitle());
        assertEquals(MyCollectionObject.CATEGORY_SCENIC_SPOT, local().get(0).getCategoryType());
        assertEquals(profileNo, local().get(0).getProfileNo());
        assertEquals(1, bookmarks());
        Wait.idle(300);
        // After saving, the search page is closed back to the main map.
        assertNotNull(top(map, MainFragment.class));
        // the profile opens with the collections on top
        assertEquals(MyCollectionActivity.class.getName(), started(map));
        assertEquals(MyInformationActivity.class.getName(), started(map));
    }

    @Test
    public void deleteCollectionAfterConfirmation() throws Exception {
        login();
        // Drops the start that login queued, so nextSync below takes the one that opening the list
        // makes.
        shadowOf(app).clearStartedServices();
        seedCollection("A", 39.9, 116.4);
        seedCollection("B", 31.23, 121.47);
        MyCollectionActivity a = openCollections(false);
        // Downloads the two seeded points, after which the list shows both.
        run(nextSync(COLLECTIONS));
        // Remembers the second row, the one that must survive the delete.
        String kept = title(a, 1);

        collectionRow(a, 0).performLongClick();
        // The negative button cancels, so both rows stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, local().size());
        collectionRow(a, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming deletes the first row on the server, in the database and as a bookmark.
        Wait.until(() -> serverIds("collectionPoint").size() == 1);
        assertEquals(1, local().size());
        assertEquals(kept, local().get(0).getTitle());
        assertEquals(serverIds("collectionPoint").getLongValue(0), local().get(0).getServerId());
        assertEquals(1, bookmarks());
        assertEquals(kept, BookmarkManager.INSTANCE.getBookmark(0, 0).getName());
        Wait.idle(300);
        // The list reloads and shows only the kept point.
        assertEquals(kept, title(a, 0));
    }

    // ---- the navigation history ----

    @Test
    public void historyPagesOf10WithRowsPullToRefreshAndLoadMore() throws Exception {
        login();
        // Thirty workouts a day apart, with n = 1 the newest.
        for (int n = 1; n <= 30; n++) workout(profileNo, n, 3);
        MyHistoryActivity a = openHistory();
        RecyclerView list = a.findViewById(R.id.recycle_view);
        // Only the first page of 10 is loaded when the list opens.
        assertEquals(10, list.getAdapter().getItemCount());
        View row = historyRow(list, 0);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Row 0 is n = 1, started at T0 - DAY and formatted with the China locale.
        assertEquals(date.format(new Date(T0 - DAY)), text(row, R.id.historyDate));
        assertEquals("39.91100, 116.41000", text(row, R.id.historyLocation));
        assertEquals("1.50km", text(row, R.id.historyDiatance));
        assertEquals("00:10:00", text(row, R.id.historyDuration));
        assertEquals("9.0", text(row, R.id.historySpeed));

        // Reaching the last row loads the next page, growing the list from 10 to 20 and then to 30
        // rows.
        list.smoothScrollToPosition(9);
        Wait.until(() -> list.getAdapter().getItemCount() == 20);
        list.smoothScrollToPosition(19);
        Wait.until(() -> list.getAdapter().getItemCount() == 30);
        list.smoothScrollToPosition(29); // the 4th page is empty: the 30 rows stay shown
        Wait.idle(500);
        assertEquals(30, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.refreshView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.nav_list_none).getVisibility());

        // A newer workout (n = 0, at T0) is added without the list knowing.
        workout(profileNo, 0, 3);
        list.scrollToPosition(0);
        Wait.idle(300);
        // Pulling from the top reloads from page one: the list is back to 10 rows, with the new
        // workout first.
        pull(a.findViewById(R.id.refreshView));
        settle();
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(date.format(new Date(T0)), text(historyRow(list, 0), R.id.historyDate));
    }

    @Test
    public void historyEmptyStateThumbnailKeptAndTapOpensNavigationResult() throws Exception {
        login();
        MyHistoryActivity empty = openHistory();
        // With no workouts, the empty view shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.nav_list_none).getVisibility());

        Workout w = workout(profileNo, 1, 3);
        // A workout's map image is cached under this path, named by its uuid.
        File image = new File(BaseApplication.getDataStoragePath() + "IMG/nav/" + w.getUuid() + ".jpg");
        BaseHttpClient.BASE_HTTP_URL = TestApp.server.baseUrl() + "none/"; // the map server answers 404
        // Each openHistory builds a new list that asks for the images it lacks.
        openHistory();
        assertFalse(image.exists()); // the error page is not kept as the map
        BaseHttpClient.BASE_HTTP_URL = TestApp.server.baseUrl();
        openHistory();
        Wait.until(() -> image.length() > 0); // fetched from the server stand-in
        Wait.idle(300);
        // Marks the file with a known time, so a second fetch would show as a changed time.
        assertTrue(image.setLastModified(1000000L));
        MyHistoryActivity a = openHistory();
        assertEquals(1000000L, image.lastModified()); // kept, not fetched again

        historyRow(a.findViewById(R.id.recycle_view), 0).performClick();
        MapActivity map = openMap(shadowOf(a).getNextStartedActivity());
        assertNotNull(top(map, NavResultFragment.class));
        assertEquals("1.50km", text(map.getWindow().getDecorView(), R.id.nav_end_distance));
    }

    @Test
    public void lateThumbnailStaysOffTheRowItsViewWasReusedFor() throws Exception {
        login();
        // The older workout, whose map fetch is held up inside the block below.
        Workout late = workout(profileNo, 2, 3);
        MyHistoryActivity a;
        synchronized (TestApp.server) { // the map server is slow: late's map is still on its way
            a = openHistory();
            Workout saved = workout(profileNo, 1, 3); // newer, its map saved before: 100 x 300
            BufferedImage map = new BufferedImage(100, 300, BufferedImage.TYPE_INT_RGB);
            ImageIO.write(map, "jpg", new File(BaseApplication.getDataStoragePath() + "IMG/nav/" + saved.getUuid() + ".jpg"));
            // The refresh puts saved at row 0, reusing the view that late's fetch was meant for.
            pull(a.findViewById(R.id.refreshView));
            settle();
        }
        File lateImage = new File(BaseApplication.getDataStoragePath() + "IMG/nav/" + late.getUuid() + ".jpg");
        // Leaving the block lets late's fetch finish and write its file.
        Wait.until(() -> lateImage.length() > 0);
        Wait.idle(1000);
        ImageView first = historyRow(a.findViewById(R.id.recycle_view), 0).findViewById(R.id.mapView);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        // saved's image is 100 wide and 300 high, so a bitmap taller than wide in row 0 shows that
        // late's image did not land there.
        assertTrue(shown.getWidth() + "x" + shown.getHeight(), shown.getHeight() > shown.getWidth());
    }

    // ---- sync ----

    @Test
    public void loginStartsSyncOfBothOnlyOnWifi() throws Exception {
        // Mobile data is set before login, so the sync that login starts finds no Wi-Fi.
        wifi(false);
        login();
        seedCollection("x", 1, 2);
        // A workout recorded with no user, waiting for upload.
        workout(null, 1, 1);
        Intent atLogin = nextSync(HISTORY | COLLECTIONS);
        // Off Wi-Fi, the service stops without downloading or uploading.
        run(atLogin);
        assertTrue(local().isEmpty());
        assertTrue(serverIds("track").isEmpty());

        wifi(true);
        // The same start run again on Wi-Fi downloads the seeded point and uploads the workout.
        run(atLogin);
        assertEquals("x", local().get(0).getTitle());
        assertEquals(1, serverIds("track").size());
    }

    @Test
    public void historySyncDownloadsOtherDeviceTracksAndUploadsPending() throws Exception {
        login();
        shadowOf(app).clearStartedServices();
        // A track posted for the account as if from another phone; the reply carries its serverId
        // in "data".
        String other = api("track/", "{\"userId\":\"" + profileNo + "\",\"uuid\":\"other\",\"startTime\":" + T0
                + ",\"distance\":3000,\"duration\":1200000,\"endLat\":31.2,\"endLng\":121.5,\"trackPoints\":"
                + "[{\"latitude\":31.1,\"longitude\":121.4},{\"latitude\":31.2,\"longitude\":121.5}]}");
        workout(null, 2, 1); // recorded logged out, waiting for upload
        MyHistoryActivity a = openHistory();
        RecyclerView list = a.findViewById(R.id.recycle_view);
        // Before the sync, only the local workout is listed.
        assertEquals(1, list.getAdapter().getItemCount());
        hold(list); // the list is being dragged when the sync's update comes
        run(nextSync(HISTORY)); // started on opening, on Wi-Fi
        lift(list);

        WorkoutDao dao = new WorkoutDao();
        // The logged-out workout, now owned by the account, and the downloaded one both have
        // status 3.
        assertEquals(2, dao.query("userId=? and uploadStatus=3", profileNo).size());
        assertEquals(2, serverIds("track").size());
        Workout downloaded = dao.query("uuid=?", "other").get(0);
        // The downloaded row keeps the id the server gave it.
        assertEquals(JSON.parseObject(other).getJSONObject("data").getLong("serverId"), downloaded.getServerId());
        Wait.until(() -> list.getAdapter().getItemCount() == 2);
        // The downloaded track, started at T0, is the newest, and its 3000 m shows as "3.00km".
        assertEquals("3.00km", text(historyRow(list, 0), R.id.historyDiatance));
        // opened, the downloaded track gets its points from the server
        historyRow(list, 0).performClick();
        openMap(shadowOf(a).getNextStartedActivity());
        Wait.until(() -> dao.getAllPoint(downloaded).size() == 2);

        // "sync now" from the menu works off Wi-Fi too; nothing is fetched or sent twice
        wifi(false);
        // Another pending workout, created while off Wi-Fi.
        workout(profileNo, 3, 1);
        shadowOf(a).clickMenuItem(R.id.nav_history_sync);
        assertEquals(app.getString(R.string.syncing), ShadowToast.getTextOfLatestToast());
        settle();
        run(nextSync(HISTORY));
        // Only the new workout is sent, leaving three tracks on the server and three uploaded
        // rows, with no copies.
        assertEquals(3, serverIds("track").size());
        assertEquals(3, dao.query("userId=? and uploadStatus=3", profileNo).size());
    }

    @Test
    public void historyUploadCutOffByTheNetworkIsSentAtTheNextSync() throws Exception {
        login(); // its sync, on Wi-Fi, uploads the waiting workout
        workout(profileNo, 1, 1);
        // The sync start that login queued, with both task bits.
        Intent sync = nextSync(HISTORY | COLLECTIONS);
        SyncService service;
        synchronized (TestApp.server) { // the network goes while the server answers the id list
            service = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1).get();
            // Points the API at a port nothing serves, so the calls the service makes once the
            // lock is released fail.
            BaseHttpClient.BASE_API_URL = "http://127.0.0.1:1/"; // nothing listens there
        }
        // The service gives up and stops without sending the upload.
        Wait.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(serverIds("track").isEmpty());

        // Restores the API base and runs the same start again, which now sends the waiting
        // workout.
        BaseHttpClient.BASE_API_URL = TestApp.server.baseUrl() + "api/";
        run(sync);
        assertEquals(1, serverIds("track").size());
    }

    @Test
    public void loggedOutCollectAndHistorySyncOpenLogin() {
        // No login happens in this test.
        MapActivity map = openMap(new Intent(app, MapActivity.class));
        Framework.nativeActivateMapObject(new MapObject(1, "故宫博物院", "景点", "", 39.9163, 116.3972, ""));
        Wait.idle(500);
        // Collecting while logged out opens the login screen with a hint toast and saves nothing.
        map.findViewById(R.id.map_main_poi_collect).performClick();
        Wait.idle(300);
        assertEquals(LoginActivity.class.getName(), started(map));
        assertEquals(app.getString(R.string.toast_message_hint_login), ShadowToast.getTextOfLatestToast());
        assertTrue(local().isEmpty());

        MyHistoryActivity a = openHistory();
        // Cleared so that the null check below covers only the menu tap.
        shadowOf(app).clearStartedServices();
        shadowOf(a).clickMenuItem(R.id.nav_history_sync);
        // The menu's sync also opens login instead of starting SyncService.
        assertEquals(LoginActivity.class.getName(), started(a));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void collectionSyncBothWaysOnOpeningCollections() throws Exception {
        login();
        shadowOf(app).clearStartedServices();
        // One point exists only on the server and one only on the phone.
        seedCollection("from phone 2", 22.5, 114.05);
        localCollection("mine", "31.23000", "121.47000");
        MyCollectionActivity a = openCollections(false);
        // Before the sync, the list shows only the local point.
        assertEquals("mine", title(a, 0));
        run(nextSync(COLLECTIONS));

        assertEquals(2, serverIds("collectionPoint").size());
        assertEquals(2, local().size());
        // Both rows now count as uploaded for the account: the local one was sent and the server
        // one was fetched.
        assertEquals(2, MyCollectionObject.getAlreadyUploadCollection(profileNo).size());
        assertEquals(2, bookmarks());
        assertEquals("from phone 2", title(a, 0)); // the list reloaded on the sync's broadcast
        // shown on the map, the synced point is known as collected
        collectionRow(a, 0).performClick();
        MapActivity map = openMap(shadowOf(a).getNextStartedActivity());
        // The map's collect label reads as already collected for the synced point.
        assertEquals(app.getString(R.string.already_collection), text(map.getWindow().getDecorView(), R.id.map_main_poi_collect));
    }
}
