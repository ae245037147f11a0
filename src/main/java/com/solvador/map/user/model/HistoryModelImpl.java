/*
 * Keeps navigation workouts in step between the local database and the server. Local reads and
 * status queries go straight to one WorkoutDao. Each network method wraps a BaseHttpClient Call in
 * a NetSubscribe observable, runs it on the io scheduler, parses the string response with fastjson
 * inside flatMap, and writes what it gets through the DAO on that background thread before the
 * subscriber sees it. uploadStatus is the state these paths share: uploadHistory sets 2 while a
 * request is out and 3 or 0 when it ends, requestHistory stores downloads as 3, and
 * getNeedUploadWorkout selects rows at 1 or below.
 */
package com.solvador.map.user.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.util.CoordinateUtils;
import com.solvador.map.util.Logger;
import com.solvador.map.util.json.NetResult;
import com.solvador.map.util.net.NetSubscribe;

import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class HistoryModelImpl implements HistoryModel {
    private static final String TAG = "HistoryModelImpl";

    /**
     * Shared by every method, so the DAO is used both from the caller's thread and from
     * io-scheduler threads inside flatMap.
     */
    WorkoutDao workoutDao = new WorkoutDao();


    @Override
    public List<Workout> loadLocalHistory(String userNo, int page, int size) {
        List<Workout> workouts;
        // TextUtils.isEmpty treats null and "" alike, so a logged-out caller passing null gets the
        // null-user query; page and size pass through unchanged.
        if (TextUtils.isEmpty(userNo)) {
            workouts = workoutDao.findNullUserWorkout(page, size);
        } else {
            workouts = workoutDao.findNullOrUserWorkout(userNo, page, size);
        }
        return workouts;
    }

    @Override
    public void requestHistoryIds(String userNo, Subscriber<List<Long>> subscriber) {
        Call call = BaseHttpClient.getNavHistoryList(userNo);

        // There is no observeOn here, so unlike the other requests the subscriber is not switched
        // to the main thread.
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<List<Long>>>() {
                    @Override
                    public Observable<List<Long>> call(String s) {
                        Logger.i(TAG, "request History Ids: " + s);
                        // Only the "data" field is read and parsed as a Long array; the result
                        // flag is not checked.
                        JSONObject object = JSON.parseObject(s);
                        String data = object.getString("data");
                        return Observable.just(JSON.parseArray(data, Long.class));
                    }
                })
                .subscribe(subscriber);
    }

    @Override
    public void requestHistory(String userNo, final Long workoutId, Subscriber<Workout> subscriber) {
        Call call = BaseHttpClient.getNavHistory(userNo, workoutId);

        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Workout>>() {
                    @Override
                    public Observable<Workout> call(String s) {

                        Logger.i(TAG, "request History: " + s);

                        // A false result is emitted as a null Workout through onNext rather than
                        // onError, so subscribers have to check for null.
                        NetResult result = JSON.parseObject(s, NetResult.class);
                        Observable observable;
                        if (result.isResult()) {
                            Workout workout = JSON.parseObject(result.getData(), Workout.class);
                            // Status 3 is the value uploadHistory returns early on and that
                            // getNeedUploadWorkout's <=1 filter leaves out, so a downloaded
                            // workout is not queued for upload; it goes through saveByServerId
                            // before being emitted.
                            workout.setUploadStatus(3);
                            workout.setWorkStatus(32);
                            workoutDao.saveByServerId(workout);
                            observable = Observable.just(workout);
                        } else {
                            observable = Observable.just(null);
                        }
                        return observable;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    @Override
    public void requestPoints(final Workout workout, Subscriber<List<TrackPoint>> subscriber) {
        // The request uses the workout's user id and server id, while the points are stored under
        // its local getId(), so the workout needs both ids set.
        Call call = BaseHttpClient.getPoints(workout.getUserId(), workout.getServerId());
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<List<TrackPoint>>>() {
                    @Override
                    public Observable<List<TrackPoint>> call(String s) {
                        Logger.i(TAG, s);
                        NetResult result = JSON.parseObject(s, NetResult.class);
                        Observable observable;
                        if (result.isResult()) {

                            JSONObject jsonObject = JSON.parseObject(result.getData());
                            String data = jsonObject.getString("trackPoints");
                            List<TrackPoint> points = JSON.parseArray(data, TrackPoint.class);
                            // Old local points for this workout are deleted before the new ones
                            // are saved, so fetching twice replaces them rather than adding a
                            // second copy; each point's workoutId is first overwritten with the
                            // local id.
                            workoutDao.deleteAllPoints(workout.getId());
                            for (TrackPoint point : points) {
                                point.setWorkoutId(workout.getId());
                            }
                            workoutDao.savePoints(points);

                            observable = Observable.just(points);
                        } else {
                            observable = Observable.just(null);
                        }
                        return observable;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }


    /**
     * When the status is 2 or 3 the method returns before subscribing, so the subscriber gets no
     * callback at all.
     */
    @Override
    public void uploadHistory(final Workout workout, Subscriber<NetResult> subscriber) {
        // 3: uploaded, 2: uploading
        if (workout.getUploadStatus() == 3
                || workout.getUploadStatus() == 2) return;

        // Points attached to the workout are used as they are; otherwise they are loaded from the
        // DAO and cached on the workout so later calls skip the query.
        List<TrackPoint> points = workout.getTrackPoints();
        if (workout.getTrackPoints() == null) {
            points = workoutDao.getAllPoint(workout);
            workout.setTrackPoints(points);
        }
        // The encoding is built only once: each point is converted with
        // CoordinateUtils.gps84_To_Gcj02, and the converted list is encoded into one string that
        // is stored on the workout.
        if (TextUtils.isEmpty(workout.getEncoding())) {
            ArrayList<LatLng> latLngs = new ArrayList<>(points.size());
            for (TrackPoint point : points) {
                latLngs.add(CoordinateUtils.gps84_To_Gcj02(point.getLatitude(), point.getLongitude()));
            }
            String encoding = CoordinateUtils.encodingPoints(latLngs);
            workout.setEncoding(encoding);
        }
        Call call = BaseHttpClient.uploadNavHistory(workout);
        // Set on the calling thread before subscribing, so a second call returns early. The
        // response handler on io later writes 3 or 0.
        workout.setUploadStatus(2);
        // Persisting status 2 keeps the row out of getNeedUploadWorkout's <=1 query while the
        // request is in flight.
        workoutDao.update(workout);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<NetResult>>() {
                    @Override
                    public Observable<NetResult> call(String s) {
                        Logger.i(TAG, "uploadHistory: " + s);

                        NetResult result = JSON.parseObject(s, NetResult.class);
                        // Only the server id and the two timestamps are copied from the server's
                        // copy; other local fields stay as they were. Both branches write the
                        // final status back through the DAO on the io thread.
                        if (result.isResult()) {
                            Workout serverWorkout = JSON.parseObject(result.getData(), Workout.class);
                            workout.setServerId(serverWorkout.getServerId());
                            workout.setUpdateTime(serverWorkout.getUpdateTime());
                            workout.setCreateTime(serverWorkout.getCreateTime());
                            workout.setUploadStatus(3);
                        } else {
                            workout.setUploadStatus(0);
                        }
                        workoutDao.update(workout);
                        return Observable.just(result);
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // A failed request is offered again like a failed result.
                        workout.setUploadStatus(0);
                        workoutDao.update(workout);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }


    @Override
    public void updateNullUserWorkout(String userNo) {
        workoutDao.updateNullUserWorkout(userNo);
    }

    @Override
    public List<Workout> getLocalWorkout(String profileNo, int uploadStatus) {
        String sql = "userId=? and uploadStatus=?";
        return workoutDao.query(sql, profileNo, String.valueOf(uploadStatus));
    }

    @Override
    public List<Workout> getNeedUploadWorkout(String profileNo) {
        // Matches statuses 0 and 1 and any lower value; rows at 2 (uploading) and 3 (uploaded) are
        // left out.
        String sql = "userId=? and uploadStatus<=?";
        return workoutDao.query(sql, profileNo, String.valueOf(1));
    }
}
