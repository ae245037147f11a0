/*
 * Shows a dialog listing the maps a route needs, then a progress dialog while those maps download.
 * showDownload turns the map ids into CountryItems held by one shared adapter. Its positive button
 * calls startDownload, which runs the mobile-network warning. If that warning lets the download go
 * ahead, showDownloadingDialog starts every download and subscribes mStorageCallback. The callback
 * removes each item that reaches status 4, 5 or 7 and redraws the rows. When the list is empty it
 * dismisses the progress dialog, which runs destroy, and then asks the routing controller to build
 * the route again. downloadAdapter, downloadingDialog and mListenerSlot are shared by these steps,
 * and destroy clears them.
 */
package com.solvador.map.routing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvador.map.R;
import com.solvador.map.base.BaseListAdapter;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.List;

public class RoutingDownloadHelper implements DialogInterface.OnClickListener {

    /**
     * Slot returned by nativeSubscribe; destroy passes it back to nativeUnsubscribe.
     */
    private int mListenerSlot;
    /**
     * Set only when the map list is non-empty. It is nulled on cancel and in destroy, so the
     * methods that use it expect a download flow to be running.
     */
    private DownloadAdapter downloadAdapter;
    private AlertDialog downloadingDialog;

    /**
     * With an empty maps array the dialog only explains the error and has an OK button, and no
     * adapter is created.
     */
    public AlertDialog showDownload(Activity activity, int errorCode, String[] maps) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title and message depend on both the error code and the number of maps.
        final Pair<String, String> titleMessage = ResultCodesHelper.getDialogTitleSubtitle(errorCode, maps.length);

        builder.setTitle(titleMessage.first);
        String message = titleMessage.second;

        if (maps.length == 0) {
            // Just show the error, there is no automatic way to resolve
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, null);
        }else {
            List<CountryItem> countryItemList = new ArrayList<CountryItem>(maps.length);
            for (String mapId : maps) {
                countryItemList.add(CountryItem.fill(mapId));
            }

            downloadAdapter = new DownloadAdapter(activity);
            downloadAdapter.update(countryItemList, true);

            View view = LayoutInflater.from(activity).inflate(R.layout.dialog_view_error_routing, null);
            final TextView msgView = (TextView) view.findViewById(R.id.dialog_error_msg);
            ListView listView = (ListView) view.findViewById(R.id.dialog_error_maps_list);

            msgView.setText(message);
            listView.setAdapter(downloadAdapter);
            builder.setView(view);
            // An AlertDialog button closes its dialog after this click, so the progress dialog
            // replaces this one rather than stacking on it.
            builder.setPositiveButton(R.string.map_download_one, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDownload((AlertDialog) dialog);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloadAdapter = null;
                }
            });
        }
        AlertDialog dialog = builder.create();
        // A builder's dialog has no owner activity of its own; the download warnings need it.
        dialog.setOwnerActivity(activity);
        dialog.show();
        return dialog;
    }

    private void startDownload(final AlertDialog dialog) {
        // Bytes still to fetch, e.g. an item with totalSize 100 MB and size 30 MB adds 70 MB.
        // Items with status 1, which the adapter shows as in progress, are skipped.
        long size = 0;
        List<CountryItem> list = downloadAdapter.getDataSet();
        for (CountryItem ci : list) {
            if (ci.status != 1)
                size += ci.totalSize - ci.size;
        }

        // The byte total goes to the mobile-network warning, and the progress dialog opens only if
        // MapManager runs the runnable.
        MapManager.warnOn3g(dialog.getOwnerActivity(), size, new Runnable() {
            @Override
            public void run() {
                showDownloadingDialog(dialog);
            }
        });
    }

    private void showDownloadingDialog(final AlertDialog dialog) {
        // The progress dialog reuses the same adapter, so refreshing its items updates the rows
        // shown here.
        AlertDialog.Builder bld = new AlertDialog.Builder(dialog.getContext());
        bld.setTitle(R.string.downloading);
        bld.setAdapter(downloadAdapter, null);
        bld.setNegativeButton(R.string.cancel, null);
        // Because it cannot be cancelled, only Cancel or the callback's dismiss closes it. Both
        // paths fire onDismiss and therefore destroy.
        bld.setCancelable(false);
        bld.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                destroy();
            }
        });
        downloadingDialog = bld.create();
        downloadingDialog.setOwnerActivity(dialog.getOwnerActivity());
        downloadingDialog.show();
        // Set on the list itself: an adapter listener given to the builder would also dismiss the
        // dialog (and so cancel the downloads) on every row tap.
        downloadingDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RoutingDownloadHelper.this.onClick(downloadingDialog, position);
            }
        });

        // Every listed map is queued before the storage callback is subscribed.
        for (final CountryItem ci : downloadAdapter.getDataSet()) {
            MapManager.nativeDownload(ci.id);
        }

        mListenerSlot = MapManager.nativeSubscribe(mStorageCallback);
    }

    public void destroy() {
        // Unsubscribing first stops further callbacks before the adapter is nulled below.
        MapManager.nativeUnsubscribe(mListenerSlot);

        // Items still listed are unfinished, because finished ones were deleted by the callback.
        // After a full success the list is empty and nothing is cancelled.
        if (!downloadAdapter.isEmpty()) {
            for (CountryItem item : downloadAdapter.getDataSet()) {
                MapManager.nativeCancel(item.id);
            }
        }
        downloadAdapter = null;
        downloadingDialog = null;
    }

    /**
     * Each item re-reads its own state through update before the rows are redrawn.
     */
    public void refreshData() {
        for (CountryItem item : downloadAdapter.getDataSet()) {
            item.update();
        }
        downloadAdapter.notifyDataSetChanged();
    }


    private final MapManager.StorageCallback mStorageCallback = new MapManager.StorageCallback() {
        @Override
        public void onStatusChanged(List<MapManager.StorageCallbackData> data) {
            // Events after destroy, or after the dialog has closed, are ignored.
            if (downloadingDialog == null || !downloadingDialog.isShowing())
                return;

            for (MapManager.StorageCallbackData item : data) {
                // Items reaching status 4, 5 or 7 leave the list.
                if (item.newStatus == 5 ||
                        item.newStatus == 7 ||
                        item.newStatus == 4) {
                    CountryItem ci = find(item.countryId);
                    downloadAdapter.delete(ci);
                }
            }
            refreshData();

            // Removing the last item closes the dialog. onDismiss then runs destroy with nothing
            // left to cancel, and the route is rebuilt.
            if (downloadAdapter.isEmpty()) {
                downloadingDialog.dismiss();
                RoutingControllerImpl.get().checkAndBuildRoute();
            }
        }

        @Override
        public void onProgress(String countryId, long localSize, long remoteSize) {
            CountryItem ci = find(countryId);
            if (ci != null)
                ci.update();
            downloadAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Linear search by id; returns null when the country is not in the list.
     */
    private CountryItem find(String countryId) {
        CountryItem ci = null;
        for (CountryItem item : downloadAdapter.getDataSet()) {
            if (item.id.equals(countryId)) {
                ci = item;
                break;
            }
        }
        return ci;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CountryItem item = downloadAdapter.getItem(which);
        if (item != null && item.status == 3) {
            MapManager.warn3gAndRetry(downloadingDialog.getOwnerActivity(), item.id, new Runnable() {
                @Override
                public void run() {
                    // Do nothing
                }
            });
        }
    }

    class DownloadAdapter extends BaseListAdapter<CountryItem> {

        public DownloadAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new row's views are looked up once and cached in its tag.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_routing_download_map, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.item_routing_download_name);
                holder.sizeView = (TextView) convertView.findViewById(R.id.item_routing_download_size);
                holder.progress = (ProgressBar) convertView.findViewById(R.id.item_routing_download_progress);
                holder.stateView = (TextView) convertView.findViewById(R.id.item_routing_download_state);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CountryItem item = getItem(position);
            // Any status other than 1, 2 or 3 falls to the last branch, which shows only the size.
            boolean isProgressing = item.status == 1;
            boolean isInqueue = item.status == 2;
            boolean isFailed = item.status == 3;

            holder.sizeView.setVisibility(isProgressing ? View.GONE : View.VISIBLE);
            holder.progress.setVisibility(isProgressing ? View.VISIBLE : View.GONE);

            // A parent that is not the root is shown as a prefix, e.g. name "Bavaria" with parent
            // "Germany" gives "(Germany) Bavaria".
            boolean isShowPrefix = !CountryItem.isRoot(item.directParentName);
            String nameText = item.name;
            if (isShowPrefix) {
                nameText = "(" + item.directParentName + ") " + nameText;
            }
            holder.nameView.setText(nameText);

            boolean legacyMode = MapManager.nativeIsLegacyMode();
            // Remaining bytes, e.g. totalSize 50 MB and size 20 MB shows about 30 MB. In legacy
            // mode the size text is left blank instead.
            String formatSize = Formatter.formatFileSize(mContext, item.totalSize - item.size);

            if (isProgressing) {
                holder.sizeView.setText("");
                holder.progress.setProgress(item.progress);
                holder.stateView.setVisibility(View.GONE);
            } else if (isInqueue) {
                holder.sizeView.setText(legacyMode ? "" : formatSize);
                holder.stateView.setText(R.string.download_wait);
                holder.stateView.setTextColor(mContext.getResources().getColor(R.color.grey_999999));
                holder.stateView.setVisibility(View.VISIBLE);
            } else if (isFailed) {
                holder.sizeView.setText(legacyMode ? "" : formatSize);
                holder.stateView.setText(R.string.download_error);
                holder.stateView.setTextColor(mContext.getResources().getColor(R.color.error_color_242));
                holder.stateView.setVisibility(View.VISIBLE);
            }else {
                holder.sizeView.setText(legacyMode ? "" : formatSize);
                holder.stateView.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Returns the backing list itself, so callers iterate and change the live data.
         */
        List<CountryItem> getDataSet() {
            return dataSet;
        }

        class ViewHolder {
            TextView nameView;
            TextView sizeView;
            ProgressBar progress;
            TextView stateView;
        }
    }
}
