package com.solvador.map.user.view;

import im.xingzhe.record.db.entity.Workout;

import java.util.List;

/**
 * The navigation history screen, as HistoryPresenterImpl drives it.
 */
public interface HistoryView {

    void showProgress();

    void hideProgress();

    void showLoadFailMsg();

    /**
     * Shows one page of workouts, newest first.
     */
    void refreshWorkouts(List<Workout> workouts);

    /**
     * Redraws one workout after its upload state changed.
     */
    void refreshSingleWorkout(Workout workout);
}
