/*
 * Contract for the history screen: page through local workouts and upload one.
 */
package com.solvador.map.user.presenter;

import im.xingzhe.record.db.entity.Workout;

public interface HistoryPresenter {

    void loadHistoryList(int page, int size);

    void uploadSingleHistory(Workout workout);
}
