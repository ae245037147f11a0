/*
 * Contract for switching the offline map screen by a clicked view id.
 */
package com.solvador.map.user.presenter;

public interface OffLineMapPresenter {

    void switchFragment(int id);

}
