/*
 * Contract for starting a collection sync for one profile number.
 */
package com.solvador.map.sync.presenter;

public interface MyCollectionSyncPresenter {
    void syncCollection(String profileNo);
}
