package com.solvador.map.routing.calculate;

import android.location.Location;

/**
 * 判断是否到达目的地
 */
public interface ArriveCalculator {

    /**
     * 判断当前位置是否在目的地附近
     *
     * @param curLoc 当前位置
     * @return true:在目的地附近
     */
    boolean closeToDestination(Location curLoc);

    /**
     * Stops arrival checks; closeToDestination returns false until resume is called.
     */
    void pause();

    void resume();
}
