package com.solvador.map.user.view;

import com.solvador.map.db.entity.MyCollectionObject;

import java.util.List;

/**
 * The collections screen, as MyCollectionPresenterImpl drives it.
 */
public interface MyCollectionView {

    /**
     * Shows the user's collection points, replacing the list shown before.
     */
    void addCollection(List<MyCollectionObject> list);

    void hideProgress();
}
