package com.solvador.map.user.view;

/**
 * The offline map screen with its two tabs, as OffLineMapPresenterImpl drives it.
 */
public interface OffLineMapView {

    /**
     * Shows tab 0, the downloaded maps.
     */
    void switch2DownloadMap();

    /**
     * Shows tab 1, all maps.
     */
    void switch2AllMap();
}
