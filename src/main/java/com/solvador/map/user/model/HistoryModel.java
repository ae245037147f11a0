package com.solvador.map.user.model;

import com.solvador.map.util.json.NetResult;

import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.util.List;

import rx.Subscriber;

/**
 * Workout history: server requests deliver results through the given rx Subscriber, while local
 * queries return directly.
 */
public interface HistoryModel {

    /**
     * 询问服务器，获取所有历史记录的id
     *
     * @param userNo
     * @param subscriber
     */
    void requestHistoryIds(String userNo, Subscriber<List<Long>> subscriber);

    /**
     * 通过id，请求服务器获得workout中的具体信息
     *
     * @param userNo
     * @param workoutId
     * @param subscriber
     */
    void requestHistory(String userNo, Long workoutId, Subscriber<Workout> subscriber);

    /**
     * 通过workout，获得它保存的所有点
     *
     * @param workout    获得trackPoint，需要指定它的workoutId ，才能获得trackpoints
     * @param subscriber
     */
    void requestPoints(Workout workout, Subscriber<List<TrackPoint>> subscriber);

    /**
     * 上传单个历史记录，使用okhttp请求
     *
     * @param workout
     * @param subscriber
     */
    void uploadHistory(Workout workout, Subscriber<NetResult> subscriber);

    /**
     * 从数据库查找本地的workout
     *
     * @param profileNo
     * @param page      分页功能 当前页
     * @param size      每页显示的条数
     * @return
     */
    List<Workout> loadLocalHistory(String profileNo, int page, int size);

    /**
     * Passes the user to the DAO's update of workouts that have no user.
     */
    void updateNullUserWorkout(String userId);


    /**
     * Matches uploadStatus exactly.
     */
    List<Workout> getLocalWorkout(String userNo, int uploadStatus);


    /**
     * Workouts with uploadStatus 0 or 1, meaning neither uploading (2) nor uploaded (3).
     */
    List<Workout> getNeedUploadWorkout(String userNo);
}
