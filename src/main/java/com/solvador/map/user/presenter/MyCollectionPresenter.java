/*
 * Contract for loading the collection list; LIMIT is a shared constant of 20.
 */
package com.solvador.map.user.presenter;

public interface MyCollectionPresenter {

    public static final int LIMIT = 20;

    void loadCollection();
}
