/*
 * Drives the history view from HistoryModelImpl. Loading reads a page of local workouts
 * synchronously and hands it to the view. Uploading refreshes the workout's row once when the
 * upload starts and again when it finishes.
 */
package com.solvador.map.user.presenter;

import com.solvador.map.App;
import com.solvador.map.user.model.HistoryModel;
import com.solvador.map.user.model.HistoryModelImpl;
import com.solvador.map.user.view.HistoryView;
import com.solvador.map.util.Logger;
import com.solvador.map.util.json.NetResult;

import im.xingzhe.record.db.entity.Workout;

import java.util.List;

import rx.Subscriber;

public class HistoryPresenterImpl implements HistoryPresenter {

    private HistoryModel historyModel;
    private HistoryView historyView;


    public HistoryPresenterImpl(HistoryView historyView) {
        this.historyView = historyView;
        historyModel = new HistoryModelImpl();
    }

    @Override
    public void loadHistoryList(int page, int size) {

        historyView.showProgress();

        // Passing null when logged out makes the model take its empty-user query.
        String profileNo = App.get().isLogin()
                ? App.get().getLoginUser().getProfileNo()
                : null;
        List<Workout> workouts = historyModel.loadLocalHistory(profileNo,
                page, size);
        historyView.refreshWorkouts(workouts);
    }


    //将单个workout上传
    @Override
    public void uploadSingleHistory(final Workout workout) {
        //上传到服务器
        historyModel.uploadHistory(workout, new Subscriber<NetResult>() {

            @Override
            public void onCompleted() {
                historyView.refreshSingleWorkout(workout);
            }

            @Override
            public void onError(Throwable e) {
                historyView.refreshSingleWorkout(workout);
                Logger.w("sync", "upload Single History:", e);
            }

            @Override
            public void onNext(NetResult netResult) {
            }
        });
        // Refreshing right away shows the status uploadHistory has already set: 2, or unchanged if
        // it returned early. The subscriber then refreshes again on the main thread once the
        // status is 3 or 0.
        historyView.refreshSingleWorkout(workout);
    }
}
