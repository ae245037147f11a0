/*
 * Bound service that records one workout from GPS fixes. Binding creates and inserts a Workout,
 * and recordGPSLocation throttles fixes and feeds processPoint. processPoint advances the
 * DurationCalculator, drops speed outliers, accumulates distance and average speed, and passes
 * points accepted by PointFilter to savePoint for immediate or batched storage. stopRecord flushes
 * the batch, keeps or deletes the workout, then reset clears per-workout state for the next bind.
 */
package im.xingzhe.record;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import im.xingzhe.record.calc.DurationCalculator;
import im.xingzhe.record.calc.PointFilter;
import im.xingzhe.record.util.FileLogger;
import im.xingzhe.record.util.GeoUtils;
import im.xingzhe.record.util.WorkoutTitles;
import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.util.LinkedList;
import java.util.UUID;

/**
 * all-in-one: location-receiver, saving data and calculate
 */
public class RemoteWorkoutService extends Service {

    public static final String WORKOUT_USER_ID = "workout_user_id";
    public static final String WORKOUT_TYPE = "workout_type";

    private FileLogger logger;

    public class RecordBinder extends Binder {
        public RemoteWorkoutService getService() {
            return RemoteWorkoutService.this;
        }
    }
    private RecordBinder binder;
    /**
     * Wall-clock time of the last fix passed to processPoint; it starts at 0, so the first fix is
     * never throttled.
     */
    private long lastLocationTime;

    private Workout workout;
    private LinkedList<TrackPoint> pendingPoints;
    private DurationCalculator durationCalculator;
    private WorkoutDao workoutDao;
    private TrackPoint lastPoint;
    private PointFilter pointFilter;

    /**
     * Distance is measured from this point. It is set only on accepted points once distance
     * exceeds 10, so while it is null the outlier check is skipped.
     */
    private TrackPoint anchorPoint;
    private long lastUpdateTime; // 上次更新时间
    private int outlierCount = 0; // 偏差点数

    public RemoteWorkoutService() {
        pendingPoints = new LinkedList<TrackPoint>();
        durationCalculator = new DurationCalculator();
        pointFilter = new PointFilter();
    }

    private void reset() {
        this.workout = null;
        this.pendingPoints.clear();
        this.lastPoint = null;
        anchorPoint = null;
        lastUpdateTime = 0;
        durationCalculator.reset();
        pointFilter.reset();
    }

    private void processPoint(TrackPoint trackPoint) {
        if (workout.getStartTime() == 0) {
            workout.setStartPoint(trackPoint);
        }
        workout.setEndPoint(trackPoint);

        // Computed before the outlier check, so DurationCalculator's state moves past a point even
        // when the point is dropped below and its delta is not added.
        long deltaT = durationCalculator.computeDuration(trackPoint);
        double d = 0;
        if (anchorPoint != null) {
            d = GeoUtils.distance(anchorPoint, trackPoint);
            // Metres times 1000 over milliseconds since the last kept point gives metres per
            // second. For example, 150 m in 1000 ms is 150, above 100, so the point is skipped
            // until five such points arrive in a row; the fifth is kept and the counter is reset.
            // lastUpdateTime is not advanced for skipped points.
            double speed = d * 1000 / (System.currentTimeMillis() - lastUpdateTime);
            if (speed > 100) {
                outlierCount ++;
                if (outlierCount < 5) {
                    return; // 偏差点过多才行
                }
            }
            outlierCount = 0;
        }

        lastUpdateTime = System.currentTimeMillis();
        lastPoint = trackPoint.clone();
        workout.addDuration(deltaT);
        // While distance is at most 10, the point's own speed value is added to distance if it is
        // under 60. Beyond that, distance grows only by d on points that PointFilter accepts.
        if (workout.getDistance() <= 10 && trackPoint.getSpeed() < 60d) {
            workout.addDistance(trackPoint.getSpeed());
        }
        if (pointFilter.accept(trackPoint)) {
            if (workout.getDistance() > 10) {
                workout.addDistance(d);
                // Zero duration gives 0 instead of a division by zero.
                double avgSpeed = (workout.getDuration() > 0) ? workout.getDistance() / workout.getDuration() : 0;
                workout.setAvgSpeed(avgSpeed);
                anchorPoint = trackPoint.clone();
            }
            savePoint(trackPoint);
        }
    }

    private void log(String logString) {
        if (logger != null) {
            logger.write(logString);
        }
    }

    private void startWorkout(String userId, int type) {
        workout = new Workout(userId);
        workout.setWorkoutType(type);
        workout.setWorkStatus(17);
        workout.setUuid(UUID.randomUUID().toString());
        workoutDao = new WorkoutDao();
        workoutDao.insert(workout);
        durationCalculator.setWorkoutType(type);
    }

    private void savePoint(TrackPoint trackPoint) {
        trackPoint = trackPoint.clone();
        // Below 500, each point is written and the workout updated at once. From 500 on, points
        // are buffered and written 30 at a time, with the point counter bumped per batch.
        if (workout.getDistance() < 500) {
            workoutDao.addPoint(trackPoint);
            workoutDao.update(workout);
        } else {
            pendingPoints.add(trackPoint);
            if (pendingPoints.size() >= 30) {
                workoutDao.savePoints(pendingPoints);
                workout.addPoints(pendingPoints.size());
                pendingPoints.clear();
                workoutDao.update(workout);
            }
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Each bind starts a new workout from the intent extras; a missing type defaults to 0.
        startWorkout(intent.getStringExtra(WORKOUT_USER_ID), intent.getIntExtra(WORKOUT_TYPE, 0));
        log("workout start");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        binder = new RecordBinder();
        if (RecordContext.debug()) {
            // The file logger exists only in debug mode; log() ignores messages otherwise.
            logger = new FileLogger(RecordContext.getRootDir() + "/log");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logger != null) {
            logger.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void recordGPSLocation(Location location) {
        if (workout != null) {
            TrackPoint trackPoint = new TrackPoint(workout.getId(), location);
            long now = System.currentTimeMillis();
            // At most one fix per 1000 ms of wall-clock time reaches processPoint, and fixes
            // arriving sooner are dropped. No fix is handled before a workout exists.
            if (now - lastLocationTime >= 1000) {
                lastLocationTime = now;
                processPoint(trackPoint);
            }
        }
    }

    public Workout stopRecord() {
        Workout thisWorkout = null;
        if (workout != null) {
            String source = Build.MANUFACTURER + " " + Build.MODEL
                    + "(" + Build.DEVICE + ") " + Build.VERSION.RELEASE;
            workout.setSource(source);
            workout.setWorkStatus(32);
            workout.setUploadStatus(1);
            // Buffered points are saved before counting, so the stored point count includes them.
            if (!pendingPoints.isEmpty()) {
                workoutDao.savePoints(pendingPoints);
                pendingPoints.clear();
            }
            workout.setPointsCount((int) workoutDao.getPointCount(workout));
            // Only workouts with distance over 200 and a database id are kept and returned; all
            // others are deleted, and null is returned.
            if (workout.getDistance() > 200 && workout.getId() != null) {
                if (lastPoint != null) {
                    workout.setEndTime(lastPoint.getTime());
                }
                if (TextUtils.isEmpty(workout.getTitle())) { // 如果没有名字，设置名字
                    workout.setTitle(WorkoutTitles.buildTitle(this, workout));
                }
                workoutDao.insertOrUpdate(workout);
                thisWorkout = workout;
            } else {
                // must before reset()
                workoutDao.delete(workout);
            }
        }
        reset();
        return thisWorkout;
    }
}
