/*
 * Exercises the recorder and its storage under Robolectric. The recorder tests bind a
 * RemoteWorkoutService, feed it synthetic GPS fixes while the shadow clock moves 6 s per fix, and
 * read the stored workout and its track points back through WorkoutDao. The other tests drive the
 * DAOs directly: paging by user, giving unowned workouts to a user, upload status, saving by
 * server id, BaseDao mapping of annotated entities, transaction failure and reopening after close.
 * Every test ends with RecordContext.detach, and the last one starts the context without manifest
 * metadata.
 */
package im.xingzhe.record;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.alibaba.fastjson.JSON;

import im.xingzhe.record.db.DBColumn;
import im.xingzhe.record.db.DBTable;
import im.xingzhe.record.db.RecordDbHelper;
import im.xingzhe.record.db.dao.BaseDao;
import im.xingzhe.record.db.dao.TrackPointDao;
import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record library's jobs. The recorder throttles and filters by the wall clock, so
 * the service and its filters are instrumented to read Robolectric's clock, which the fixes move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"im.xingzhe.record.RemoteWorkoutService", "im.xingzhe.record.calc."})
public class RecordJobsTest {

    // Used both as the gap between fix timestamps and as the clock step in feed; 12 kept fixes
    // give the expected duration 11 * 6000 = 66000 ms.
    private static final long FIX_INTERVAL = 6000;
    private static final double STEP = 0.0003; // about 33 m of latitude per fix

    private Application app;
    private long t0;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Calendar.set leaves the millisecond field of the current time, so t0 carries 0 to 999
        // stray ms; assertions compare against t0 itself, not a literal.
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, 12, 14, 30, 0);
        t0 = c.getTimeInMillis();
    }

    @After
    public void tearDown() {
        RecordContext.detach();
    }

    /** Binds the recorder the way the app does and returns the service from its binder. */
    private RemoteWorkoutService bindRecorder(String userId) {
        // The same intent goes to buildService and to onBind, so both see user id and type 0.
        Intent intent = new Intent(app, RemoteWorkoutService.class)
                .putExtra(RemoteWorkoutService.WORKOUT_USER_ID, userId)
                .putExtra(RemoteWorkoutService.WORKOUT_TYPE, 0);
        // Only create() runs on the controller; no start command is delivered before binding.
        RemoteWorkoutService service = Robolectric.buildService(RemoteWorkoutService.class, intent).create().get();
        // The binder is cast to RecordBinder so the test can call the service's methods directly
        // instead of going through IPC.
        return ((RemoteWorkoutService.RecordBinder) service.onBind(intent)).getService();
    }

    private static Location fix(long time, double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Every fix has speed 5.5 m/s; readsWorkoutPoints reads it back, and the distance check
        // counts it as 5.5 m for each of the first two fixes.
        l.setSpeed(5.5f);
        return l;
    }

    /** Delivers the fixes one every 6 s, moving the clock with them. */
    private static void feed(RemoteWorkoutService service, List<Location> fixes) {
        for (Location l : fixes) {
            // The clock moves before each delivery, so even the first fix arrives 6 s after the
            // service was created.
            ShadowSystemClock.advanceBy(Duration.ofMillis(FIX_INTERVAL));
            service.recordGPSLocation(l);
        }
    }

    /** n fixes heading north from (31.23, 121.47), 6 s apart. */
    private List<Location> track(int n) {
        List<Location> fixes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Fix i is at t0 + 6000 * i and 0.0003 * i degrees north, e.g. fix 3 at t0 + 18000 ms
            // and latitude 31.2309.
            fixes.add(fix(t0 + i * FIX_INTERVAL, 31.23 + i * STEP, 121.47));
        }
        return fixes;
    }

    private static Workout workout(String userId, long startTime) {
        Workout w = new Workout(userId);
        w.setStartTime(startTime);
        // The uuid comes from the start time, so two workouts built with the same start time share
        // a uuid.
        w.setUuid("uuid-" + startTime);
        return w;
    }

    private static TrackPoint point(Long workoutId, long time, double lat) {
        // Longitude 121.47 and speed 5.5 come from fix.
        return new TrackPoint(workoutId, fix(time, lat, 121.47));
    }

    @Test
    public void recordsWorkoutFromFixes() {
        List<Location> good = track(12);
        List<Location> fixes = new ArrayList<>(good);
        // a GPS jump of about 5.5 km between the 6th and 7th fix is dropped as an outlier
        fixes.add(6, fix(t0 + 6 * FIX_INTERVAL, 31.28, 121.47));
        // Inserting at index 6 shifts good fixes 6..11 to 7..12; retiming keeps 6 s spacing, so
        // good fix 11 ends at index 12 with time t0 + 72000. These are the same Location objects
        // as in good, whose times change too; only positions are read from good below.
        for (int i = 7; i < fixes.size(); i++) {
            fixes.get(i).setTime(t0 + i * FIX_INTERVAL);
        }

        RemoteWorkoutService service = bindRecorder("u1");
        feed(service, fixes);
        // Returns the saved workout, or null when it is discarded as in shortWorkoutIsDeleted.
        Workout result = service.stopRecord();

        assertNotNull(result);
        Workout saved = new WorkoutDao().queryById(result.getId());
        Location first = good.get(0);
        Location last = good.get(11);
        assertEquals("u1", saved.getUserId());
        assertEquals(32, saved.getWorkStatus());
        assertEquals(1, saved.getUploadStatus());
        assertEquals(first.getLatitude(), saved.getStartLat(), 1e-9);
        assertEquals(first.getLongitude(), saved.getStartlng(), 1e-9);
        assertEquals(last.getLatitude(), saved.getEndLat(), 1e-9);
        assertEquals(last.getLongitude(), saved.getEndLng(), 1e-9);
        assertEquals(t0, saved.getStartTime());
        // The end time is that of the last delivered fix, t0 + 72000, while the duration below is
        // 66000.
        assertEquals(fixes.get(12).getTime(), saved.getEndTime());
        // the first two fixes count their speed (5.5 m) each, then the legs between fixes
        float[] leg = new float[1];
        // 11 m, then legs 1 to 2 through 10 to 11, ten legs of about 33.4 m, about 345 m in all;
        // leg 0 to 1 is not added, and the 3 m tolerance absorbs rounding.
        double expected = 2 * 5.5;
        for (int i = 1; i + 1 < good.size(); i++) {
            Location.distanceBetween(good.get(i).getLatitude(), good.get(i).getLongitude(),
                    good.get(i + 1).getLatitude(), good.get(i + 1).getLongitude(), leg);
            expected += leg[0];
        }
        assertEquals(expected, saved.getDistance(), 3);
        assertEquals(11 * FIX_INTERVAL, saved.getDuration());
        // The outlier is not stored: 13 fixes delivered, 12 points kept.
        assertEquals(12, saved.getPointsCount());
        List<TrackPoint> points = new WorkoutDao().getAllPoint(saved);
        assertEquals(12, points.size());
        assertEquals(last.getLatitude(), points.get(11).getLatitude(), 1e-9);
        assertEquals("2024-05-12 下午导航", saved.getTitle());
    }

    @Test
    public void shortWorkoutIsDeleted() {
        RemoteWorkoutService service = bindRecorder("u1");
        // By the rule above, 2 * 5.5 + two legs of about 33.4 m is about 78 m.
        feed(service, track(4)); // about 78 m, not over 200 m

        assertNull(service.stopRecord());
        // Both tables are empty, so the discarded workout leaves neither its row nor its points
        // behind.
        assertEquals(0, new WorkoutDao().count());
        assertEquals(0, new TrackPointDao().count());
    }

    @Test
    public void listsUserWorkoutsPageByPage() {
        WorkoutDao dao = new WorkoutDao();
        // Three workouts for u1, one with no user and one for u2.
        for (Workout w : Arrays.asList(workout("u1", 1000), workout("u1", 2000), workout("u1", 3000),
                workout(null, 2500), workout("u2", 4000))) {
            dao.insert(w);
        }

        // Arguments are user, 1-based page and page size; results are newest start first and
        // include null-user rows, so u1 gets 3000, 2500 then 2000, 1000, page 3 is empty, and u2's
        // 4000 never appears.
        List<Workout> page1 = dao.findNullOrUserWorkout("u1", 1, 2);
        List<Workout> page2 = dao.findNullOrUserWorkout("u1", 2, 2);
        assertEquals(Arrays.asList(3000L, 2500L), Arrays.asList(page1.get(0).getStartTime(), page1.get(1).getStartTime()));
        assertEquals(Arrays.asList(2000L, 1000L), Arrays.asList(page2.get(0).getStartTime(), page2.get(1).getStartTime()));
        assertTrue(dao.findNullOrUserWorkout("u1", 3, 2).isEmpty());
        // Only the workout with a null user is returned.
        List<Workout> anonymous = dao.findNullUserWorkout(1, 10);
        assertEquals(1, anonymous.size());
        assertEquals(2500L, anonymous.get(0).getStartTime());
    }

    @Test
    public void readsWorkoutPoints() {
        WorkoutDao dao = new WorkoutDao();
        Workout a = workout("u1", 1000);
        Workout b = workout("u1", 2000);
        dao.insert(a);
        dao.insert(b);
        // The points are keyed by a.getId() read after insert, so insert leaves the new row id on
        // the entity.
        dao.savePoints(Arrays.asList(point(a.getId(), 1000, 31.1), point(a.getId(), 7000, 31.2)));
        dao.addPoint(point(b.getId(), 2000, 40.0));

        // b's point is excluded, and index 1 is the 7000 ms point, after the 1000 ms one.
        List<TrackPoint> points = dao.getAllPoint(a);
        assertEquals(2, points.size());
        assertEquals(31.2, points.get(1).getLatitude(), 1e-9);
        assertEquals(7000, points.get(1).getTime());
        assertEquals(5.5, points.get(1).getSpeed(), 1e-6);
        assertEquals(2, dao.getPointCount(a));
    }

    @Test
    public void marksUploads() {
        WorkoutDao dao = new WorkoutDao();
        Workout w = workout("u1", 1000);
        w.setUploadStatus(1);
        dao.insert(w);

        // query takes a where clause with ? placeholders and string arguments; uploadStatus<=1
        // finds the pending row.
        Workout pending = dao.query("userId=? and uploadStatus<=?", "u1", "1").get(0);
        pending.setServerId(77L);
        pending.setUploadStatus(3);
        // After the update, status 3 no longer matches uploadStatus<=1, which the next assertion
        // relies on.
        assertTrue(dao.update(pending));

        assertTrue(dao.query("userId=? and uploadStatus<=?", "u1", "1").isEmpty());
        List<Workout> uploaded = dao.query("userId=? and uploadStatus=?", "u1", "3");
        assertEquals(1, uploaded.size());
        assertEquals(Long.valueOf(77), uploaded.get(0).getServerId());
    }

    @Test
    public void attachesUnownedWorkoutsToUser() {
        WorkoutDao dao = new WorkoutDao();
        dao.insert(workout(null, 1000));
        dao.insert(workout(null, 2000));
        dao.insert(workout("u2", 3000));

        // Only rows with a null user change owner; u2's row stays with u2.
        dao.updateNullUserWorkout("u1");

        assertTrue(dao.findNullUserWorkout(1, 10).isEmpty());
        assertEquals(2, dao.query("userId=?", "u1").size());
        assertEquals(1, dao.query("userId=?", "u2").size());
    }

    @Test
    public void storesDownloadedWorkoutByServerId() {
        WorkoutDao dao = new WorkoutDao();
        String data = "{\"serverId\":77,\"id\":5,\"userId\":\"u1\",\"uuid\":\"abc\",\"startTime\":1000,"
                + "\"endTime\":601000,\"distance\":1234,\"duration\":600000,\"startLat\":31.1,"
                + "\"startlng\":121.4,\"endLat\":31.2,\"endLng\":121.5,\"title\":\"ride\"}";

        Workout first = JSON.parseObject(data, Workout.class);
        first.setUploadStatus(3);
        first.setWorkStatus(32);
        // The JSON carries both a local id 5 and serverId 77; the returned id is compared only
        // with later saves, not with 5.
        Long id = dao.saveByServerId(first);
        Workout again = JSON.parseObject(data.replace("ride", "ride 2"), Workout.class);
        // The second save matches the stored row by serverId 77, so it returns the same id and
        // overwrites the title instead of adding a row.
        assertEquals(id, dao.saveByServerId(again));

        assertEquals(1, dao.count());
        Workout stored = dao.queryByServerId(77L);
        assertEquals(id, stored.getId());
        assertEquals("ride 2", stored.getTitle());
        assertEquals(121.4, stored.getStartlng(), 1e-9);
        assertEquals(1234, stored.getDistance(), 1e-9);
    }

    /** An entity with an AUTOINCREMENT key, a renamed column, a short, and nullable Date and Boolean. */
    @DBTable(tableName = "test_note")
    public static class Note {
        /**
         * With AUTOINCREMENT the second insert in the test gets id + 1.
         */
        @DBColumn(primaryKey = true, autoIncrement = true)
        Long id;
        /**
         * Stored in column note_text and read back into text.
         */
        @DBColumn(columnName = "note_text")
        String text;
        /**
         * level, due and done have no annotation and are still mapped, since the test reads them
         * back.
         */
        short level;
        Date due;
        Boolean done;
    }

    /** An entity keyed by two columns. */
    @DBTable(tableName = "test_cell")
    public static class Cell {
        /**
         * pkOrder fixes argument order for keyed calls: queryById(1L, 2L) and delete(1L, 3L) take
         * row, then col.
         */
        @DBColumn(primaryKey = true, pkOrder = 1)
        Long row;
        @DBColumn(primaryKey = true, pkOrder = 2)
        Long col;
        String value;

        public Cell() {
        }

        Cell(long row, long col, String value) {
            this.row = row;
            this.col = col;
            this.value = value;
        }
    }

    @Test
    public void storesEntitiesOfEveryMappedKind() {
        // The trailing {} makes an anonymous subclass of BaseDao.
        BaseDao<Note> notes = new BaseDao<Note>(RecordDbHelper.getInstance(), Note.class) {};
        Note n = new Note();
        n.text = "buy milk";
        n.level = 3;
        long id = notes.insert(n);
        assertEquals(id + 1, notes.insert(new Note()));
        Note read = notes.queryById(id);
        assertEquals("buy milk", read.text);
        assertEquals(3, read.level);
        // Date and Boolean fields that were never set come back null.
        assertNull(read.due);
        assertNull(read.done);

        BaseDao<Cell> cells = new BaseDao<Cell>(RecordDbHelper.getInstance(), Cell.class) {};
        assertTrue(cells.insertOrUpdate(new Cell(1, 2, "a")));
        assertTrue(cells.insertOrUpdate(new Cell(1, 3, "b")));
        // Same key (1, 2) as the first call, so "a" is replaced by "c" and the call still returns
        // true.
        assertTrue(cells.insertOrUpdate(new Cell(1, 2, "c")));
        assertEquals("c", cells.queryById(1L, 2L).value);
        assertTrue(cells.delete(1L, 3L));
        assertEquals(1, cells.count());

        // a caller-assigned key that is not stored yet is kept
        Workout w = workout("u1", 1000);
        // A caller-set key that is not in the table yet is inserted as 42, not replaced by a
        // generated id.
        w.setId(42L);
        assertTrue(new WorkoutDao().insertOrUpdate(w));
        assertNotNull(new WorkoutDao().queryById(42L));
    }

    @Test
    public void failedTransactionReachesCaller() {
        WorkoutDao dao = new WorkoutDao();
        try {
            dao.doInTransaction(db -> {
                // Inserting through the transaction's db means the thrown exception undoes this
                // row, so the count stays 0.
                dao.insert(db, workout("u1", 1000));
                throw new IllegalStateException("disk full");
            });
            // Reached only if doInTransaction swallows the exception; the catch needs it to arrive
            // as the same IllegalStateException.
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(0, dao.count());
        }
    }

    @Test
    public void databaseReopensAfterLastClose() {
        RecordDbHelper helper = RecordDbHelper.getInstance();
        WorkoutDao dao = new WorkoutDao();
        helper.getReadableDatabase();
        helper.close();
        // Insert works after close, so the helper reopens the database on the next access.
        assertTrue(dao.insert(workout("u1", 1000)) > 0);
    }

    @Test
    public void startsWithoutMetaDataOrLogFile() throws Exception {
        // Clearing the package's metaData through the shadow lets init run with no manifest
        // metadata; debug then reads false.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        RecordContext.init(app, app.getFilesDir().getPath());
        assertFalse(RecordContext.debug());

        // with logging on, a log folder that cannot be made leaves the recorder without a log file
        File notADir = new File(app.getFilesDir(), "plain");
        // plain is a regular file, so no log folder can be made beneath it.
        assertTrue(notADir.createNewFile());
        RecordContext.rootDir = notADir.getPath();
        RecordContext.debug = true;
        try {
            // With no fixes fed, stopRecord returns null even though the log file could not be
            // opened.
            assertNull(bindRecorder("u1").stopRecord());
        } finally {
            // Restored in finally so later tests run with logging off even if the assertion fails.
            RecordContext.debug = false;
        }
    }
}
