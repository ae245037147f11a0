/*
 * Synchronises a user's workout history with the server. It first fetches the server's workout
 * ids, then uploads local workouts still marked for upload and downloads server ids that no
 * locally synced workout carries. Every upload and download shares one pending counter that each
 * callback decrements. tryToFinish ends the SyncTask once the counter reaches zero. Downloaded
 * workouts go to the SyncTask through onUpdate, and a failed id request ends the task at once.
 */
package com.solvador.map.sync.presenter;

import com.solvador.map.sync.SyncService;
import com.solvador.map.user.model.HistoryModel;
import com.solvador.map.user.model.HistoryModelImpl;
import com.solvador.map.util.Logger;
import com.solvador.map.util.json.NetResult;

import im.xingzhe.record.db.entity.Workout;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class HistorySyncPresenterImpl implements IHistorySyncPresenter {

    private SyncService.SyncTask syncTask;
    private HistoryModel historyModel;

    /**
     * Number of uploads and downloads still pending. An Rx subscriber gets either onCompleted or
     * onError, never both, so each request decrements this exactly once.
     */
    private int requestCount = 0;

    public HistorySyncPresenterImpl(SyncService.SyncTask task) {
        this.syncTask = task;
        historyModel = new HistoryModelImpl();
    }

    @Override
    public void syncHistory(final String userNo) {

        historyModel.requestHistoryIds(userNo, new Subscriber<List<Long>>() {
            @Override
            public void onCompleted() {

                // The task finishes here only when no request was started, for example when both
                // lists are empty and requestCount is 0; otherwise the last inner callback
                // finishes it.
                tryToFinish();

            }

            @Override
            public void onError(Throwable e) {

                // A failed id request ends the task without any upload or download being
                // attempted.
                syncTask.finish();
                Logger.w("net", "sync History Error",e);
            }

            @Override
            public void onNext(List<Long> serverIds) {

                // 移除账户为null的workout
                historyModel.updateNullUserWorkout(userNo);

                // 获取需要上传的数据
                List<Workout> unSyncWorkout = historyModel.getNeedUploadWorkout(userNo);
                // Only these local workouts count as already present; any server id that matches
                // none of their server ids is downloaded.
                List<Workout> syncedWorkout = historyModel.getLocalWorkout(userNo, 3);

                List<Long> lostWorkoutIds = new ArrayList<>();

                // 获取需要下载的数据
                if (serverIds != null && !serverIds.isEmpty()) {
                    for (Long id : serverIds) {
                        boolean contain = false;
                        for (Workout workout : syncedWorkout) {
                            // equals compares the boxed Long by value, and a null server id on a
                            // workout never matches.
                            if (id.equals(workout.getServerId())) {
                                contain = true;
                                break;
                            }
                        }

                        if (!contain) {
                            lostWorkoutIds.add(id);
                        }
                    }
                }

                // Set before any request starts, so early callbacks count down from the full
                // total. Example: server ids [10, 11, 12], synced server ids 10 and 12, and two
                // unsynced workouts give lostWorkoutIds [11] and requestCount 2 + 1 = 3.
                requestCount = unSyncWorkout.size() + lostWorkoutIds.size();

                // 下载需要下载的
                getHistories(userNo, lostWorkoutIds);

                // 上传需要上传的
                uploadHistory(unSyncWorkout);
            }
        });


    }


    /**
     * Starts one request per id without waiting between them; each request's completion or failure
     * counts down once.
     */
    private void getHistories(String userNo, List<Long> ids) {
        for (Long id : ids) {
            historyModel.requestHistory(userNo, id, new Subscriber<Workout>() {
                @Override
                public void onCompleted() {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onError(Throwable e) {

                    requestCount--;
                    tryToFinish();
                    Logger.w("net", "get History Error",e);
                }

                @Override
                public void onNext(Workout workout) {

                    // Each downloaded workout is handed to the task, which decides how to store or
                    // announce it.
                    syncTask.onUpdate(workout);
                }
            });
        }
    }

    /**
     * Uploads each pending workout; the emitted NetResult is ignored, and a failed upload is
     * logged but still counted as done.
     */
    private void uploadHistory(List<Workout> unSyncWorkout) {
        for (Workout workout : unSyncWorkout) {
            historyModel.uploadHistory(workout, new Subscriber<NetResult>() {
                @Override
                public void onCompleted() {

                    requestCount--;
                    tryToFinish();
                }

                @Override
                public void onError(Throwable e) {

                    requestCount--;
                    tryToFinish();
                    Logger.w("net", "upload History Error",e);
                }

                @Override
                public void onNext(NetResult netResult) {

                }
            });
        }
    }

    /**
     * Called after every counted request and after the id request completes; whichever call sees
     * zero ends the task.
     */
    void tryToFinish() {

        if (requestCount == 0) {
            syncTask.finish();
        }
    }
}
