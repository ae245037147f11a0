package com.solvador.map.downloader;

import android.app.Activity;
import android.location.Location;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.Framework;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;
import com.ralvalor.lib.maps.location.LocationHelper;

import java.util.List;

/**
 * The download prompt of the main map screen: when the map under the screen centre is not on the
 * device, it names it with its size and offers to download it, then shows the progress, and a
 * retry when the download failed. It hides while a route is followed and once the map is there.
 * Its views go into map_main_download_container of the main screen's layout.
 */
public class OnMapDownload {

    private final Activity mActivity;
    private final View mFrame;
    private final TextView mName;
    private final TextView mSize;
    private final ProgressBar mProgress;
    private final Button mButton;

    /**
     * The map under the screen centre, or null.
     */
    private CountryItem mCurrentCountry;
    private int mStorageSlot;

    public OnMapDownload(Activity activity, View root) {
        mActivity = activity;
        ViewGroup container = (ViewGroup) root.findViewById(R.id.map_main_download_container);
        mFrame = LayoutInflater.from(activity).inflate(R.layout.on_map_download, container, false);
        container.addView(mFrame);
        mName = (TextView) mFrame.findViewById(R.id.on_map_download_name);
        mSize = (TextView) mFrame.findViewById(R.id.on_map_download_size);
        mProgress = (ProgressBar) mFrame.findViewById(R.id.on_map_download_progress);
        mButton = (Button) mFrame.findViewById(R.id.on_map_download_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentCountry == null) {
                    return;
                }
                if (mCurrentCountry.status == 3) {
                    MapDownloadHelper.retry(mActivity, mCurrentCountry.id, null);
                } else {
                    MapDownloadHelper.download(mActivity, mCurrentCountry);
                }
            }
        });
        UiUtils.hide(mFrame);
    }

    /**
     * Shows the prompt for the map under the screen centre if it is missing and canShow is true
     * (false while navigation shows); hides it otherwise.
     */
    public void updateState(boolean canShow) {
        mCurrentCountry = null;
        double[] center = Framework.nativeGetScreenRectCenter();
        if (center != null) {
            String id = MapManager.nativeFindCountry(center[0], center[1]);
            if (id != null) {
                mCurrentCountry = CountryItem.fill(id);
            }
        }
        int status = mCurrentCountry == null ? 0 : mCurrentCountry.status;
        // 1 downloading, 2 queued, 3 failed, 6 not downloaded
        boolean show = canShow && (status == 1 || status == 2 || status == 3 || status == 6);
        UiUtils.showIf(show, mFrame);
        if (!show) {
            return;
        }

        mName.setText(UiUtils.formatName(mCurrentCountry));
        boolean downloading = status == 1 || status == 2;
        UiUtils.showIf(downloading, mProgress);
        UiUtils.showIf(!downloading, mButton);
        if (downloading) {
            mProgress.setProgress(mCurrentCountry.progress);
            mSize.setText(mActivity.getString(R.string.offline_on_map_progress, mCurrentCountry.progress));
        } else if (status == 3) {
            mSize.setText(R.string.download_error);
            mButton.setText(R.string.offline_retry);
        } else {
            mSize.setText(Formatter.formatFileSize(mActivity, mCurrentCountry.totalSize));
            mButton.setText(R.string.map_download_one);
        }
    }

    public void onResume() {
        mStorageSlot = MapManager.nativeSubscribe(mStorageCallback);
        LocationHelper.INSTANCE.addLocationListener(mLocationListener, false);
        refresh();
    }

    public void onPause() {
        MapManager.nativeUnsubscribe(mStorageSlot);
        LocationHelper.INSTANCE.removeLocationListener(mLocationListener);
    }

    /**
     * Follows the map centre and the download state; hidden while a route is followed.
     */
    private void refresh() {
        updateState(Framework.nativeGetRouteFollowingInfo() == null);
    }

    private final MapManager.StorageCallback mStorageCallback = new MapManager.StorageCallback() {
        @Override
        public void onStatusChanged(List<MapManager.StorageCallbackData> data) {
            refresh();
        }

        @Override
        public void onProgress(String countryId, long localSize, long remoteSize) {
            if (mCurrentCountry != null && mCurrentCountry.id.equals(countryId)) {
                refresh();
            }
        }
    };

    private final LocationHelper.LocationListener mLocationListener = new LocationHelper.SimpleLocationListener() {
        @Override
        public void onLocationUpdated(Location location) {
            refresh();
        }
    };
}
