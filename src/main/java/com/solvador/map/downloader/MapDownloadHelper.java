package com.solvador.map.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;

import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The map actions of the offline map screens: the download dialog of a map (download, update,
 * retry, cancel, delete as its state allows), the error dialog of a failed download with retry,
 * delete, show a downloaded map on the map screen, and the download speed of each map.
 */
public class MapDownloadHelper {

    /**
     * Download figures of each map with progress, by map id. DownloadMapFragment feeds it from
     * the engine's progress callbacks and DownloadAdapter shows it.
     */
    public static final Map<String, SpeedInfo> speedInfoMap = new HashMap<>();

    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    public static class SpeedInfo {
        private final String countryId;
        private final long downloadedSize;
        private final long totalSize;
        /**
         * Bytes per second since the previous report; negative when the downloaded size fell
         * (a restart).
         */
        private final long speed;
        private final long time;

        SpeedInfo(String countryId, long downloadedSize, long totalSize, long speed, long time) {
            this.countryId = countryId;
            this.downloadedSize = downloadedSize;
            this.totalSize = totalSize;
            this.speed = speed;
            this.time = time;
        }

        public String getCountryId() {
            return countryId;
        }

        public long getDownloadedSize() {
            return downloadedSize;
        }

        public long getTotalSize() {
            return totalSize;
        }

        public long getSpeed() {
            return speed;
        }
    }

    /**
     * Records a progress report of a map and works out its speed from the previous one.
     */
    static void updateSpeed(String countryId, long localSize, long remoteSize) {
        long now = SystemClock.elapsedRealtime();
        SpeedInfo last = speedInfoMap.get(countryId);
        long speed = 0;
        if (last != null && now > last.time) {
            speed = (localSize - last.downloadedSize) * 1000 / (now - last.time);
        }
        speedInfoMap.put(countryId, new SpeedInfo(countryId, localSize, remoteSize, speed, now));
    }

    /**
     * The dialog of one map or group, offering what its state allows: download (not or partly
     * downloaded), update (update available), retry (failed), cancel (queued or downloading) and
     * delete (anything downloaded).
     */
    public static void showDownloadDialog(final Activity activity, final CountryItem item) {
        item.update();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(UiUtils.formatName(item))
                .setNegativeButton(R.string.cancel, null);
        String size = Formatter.formatFileSize(activity, item.totalSize);
        switch (item.status) {
            case 1:
            case 2:
                builder.setMessage(activity.getString(R.string.offline_dialog_downloading, item.progress))
                        .setPositiveButton(R.string.offline_cancel_download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MapManager.nativeCancel(item.id);
                                speedInfoMap.remove(item.id);
                            }
                        });
                break;
            case 3:
                builder.setMessage(R.string.offline_dialog_failed)
                        .setPositiveButton(R.string.offline_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retry(activity, item.id, null);
                            }
                        });
                break;
            case 4:
                builder.setMessage(activity.getString(R.string.offline_dialog_update, size))
                        .setPositiveButton(R.string.offline_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download(activity, item);
                            }
                        });
                setDeleteButton(builder, activity, item);
                break;
            case 5:
                builder.setMessage(activity.getString(R.string.offline_dialog_downloaded, size));
                setDeleteButton(builder, activity, item);
                break;
            default:
                builder.setMessage(activity.getString(R.string.offline_dialog_download, size))
                        .setPositiveButton(R.string.map_download_one, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download(activity, item);
                            }
                        });
                if (item.status == 7) {
                    setDeleteButton(builder, activity, item);
                }
                break;
        }
        builder.show();
    }

    private static void setDeleteButton(AlertDialog.Builder builder, final Activity activity,
                                        final CountryItem item) {
        builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCountry(activity, item);
            }
        });
    }

    /**
     * Downloads (or updates) the maps of the item that are not on the device, after the
     * mobile-data warning of the engine.
     */
    static void download(Activity activity, final CountryItem item) {
        MapManager.warnOn3g(activity, item.totalSize - item.size, new Runnable() {
            @Override
            public void run() {
                MapManager.nativeDownload(item.id);
            }
        });
    }

    /**
     * The error dialog of a failed download, with a retry.
     *
     * @param onRetry run after the retry is queued; may be null
     */
    public static void showError(final Activity activity, final MapManager.StorageCallbackData data,
                                 final Runnable onRetry) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.download_error)
                .setMessage(activity.getString(R.string.offline_error_message,
                        MapManager.nativeGetName(data.countryId)))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.offline_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry(activity, data.countryId, onRetry);
                    }
                })
                .show();
    }

    /**
     * Downloads a failed map again, after the mobile-data warning of the engine.
     */
    static void retry(Activity activity, String countryId, Runnable onRetry) {
        speedInfoMap.remove(countryId);
        MapManager.warn3gAndRetry(activity, countryId, onRetry != null ? onRetry : NOTHING);
    }

    /**
     * Deletes the maps of the item from the device (a download on the way is cancelled).
     */
    public static void deleteCountry(Activity activity, CountryItem item) {
        MapManager.nativeDelete(item.id);
        speedInfoMap.remove(item.id);
    }

    /**
     * Shows a downloaded map on the map screen.
     */
    public static void exploreCountry(String countryId, Activity activity) {
        MapManager.nativeShow(countryId);
        // MapActivity is single-task: this closes the screens above it.
        activity.startActivity(new Intent(activity, MapActivity.class));
    }
}
