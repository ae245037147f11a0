/*
 * Contract for starting a workout history sync for one user number.
 */
package com.solvador.map.sync.presenter;

public interface IHistorySyncPresenter {

    void syncHistory(String userNo);
}
