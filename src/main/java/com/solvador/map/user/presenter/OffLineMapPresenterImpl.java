/*
 * Maps a view id to the matching OffLineMapView call: R.id.alreadyDownMap calls
 * switch2DownloadMap, R.id.allMap calls switch2AllMap, and any other id does nothing.
 */
package com.solvador.map.user.presenter;

import com.solvador.map.R;
import com.solvador.map.user.view.OffLineMapView;

public class OffLineMapPresenterImpl implements OffLineMapPresenter {

    private OffLineMapView mapView;

    public OffLineMapPresenterImpl(OffLineMapView mapView) {
        this.mapView = mapView;
    }


    @Override
    public void switchFragment(int id) {
        switch (id) {
            case R.id.alreadyDownMap:
                mapView.switch2DownloadMap();
                break;
            case R.id.allMap:
                mapView.switch2AllMap();
                break;
        }
    }
}
