package com.solvador.map.downloader;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solvador.map.R;
import com.ralvalor.lib.maps.base.BaseFragment;
import com.ralvalor.lib.maps.downloader.CountryItem;
import com.ralvalor.lib.maps.downloader.MapManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab 0 of OfflineMapActivity: the maps on the device or on their way, in two sections (being
 * downloaded, downloaded), with progress and speed, delete, "show" and the update count of the
 * tab. A tap on a map opens its download dialog (update, retry, cancel, delete); a failed download
 * opens the error dialog with a retry.
 */
public class DownloadMapFragment extends BaseFragment {

    private DownloadAdapter adapter;
    private View emptyView;
    private int mListenerSlot;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_map, container, false);
        ListView listView = (ListView) view.findViewById(R.id.download_map_list);
        emptyView = view.findViewById(R.id.download_map_empty);
        adapter = new DownloadAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows have no item.
                Object item = adapter.getItem(position);
                if (item instanceof CountryItem) {
                    MapDownloadHelper.showDownloadDialog(getActivity(), (CountryItem) item);
                }
            }
        });
        refreshData();
        mListenerSlot = MapManager.nativeSubscribe(mStorageCallback);
        // A download notification (Notifier) opens the screen with its country: show this tab,
        // once the pager has laid out its pages.
        if (getActivity().getIntent().hasExtra(OfflineMapActivity.EXTRA_COUNTRY)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    ((OfflineMapActivity) getActivity()).switch2DownloadMap();
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MapManager.nativeUnsubscribe(mListenerSlot);
    }

    /**
     * Lists the maps again and updates the count on the tab.
     */
    private void refreshData() {
        List<CountryItem> downloading = new ArrayList<>();
        List<CountryItem> downloaded = new ArrayList<>();
        collectMaps(MapManager.nativeGetRoot(), downloading, downloaded);

        List<Pair<String, List<CountryItem>>> data = new ArrayList<>();
        if (!downloading.isEmpty()) {
            data.add(new Pair<>(getString(R.string.downloading), downloading));
        }
        if (!downloaded.isEmpty()) {
            data.add(new Pair<>(getString(R.string.lbl_offline_map_downloaded), downloaded));
        }
        adapter.setData(data);
        emptyView.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);

        ((OfflineMapActivity) getActivity()).setMapUpdateCount(MapManager.nativeGetUpdateInfo(null).filesCount);
    }

    /**
     * Adds the single maps under parentId that are on the device or on their way: queued,
     * downloading and failed ones to downloading, the others to downloaded.
     */
    private void collectMaps(String parentId, List<CountryItem> downloading, List<CountryItem> downloaded) {
        List<CountryItem> children = new ArrayList<>();
        MapManager.nativeListItems(parentId, 0.0, 0.0, false, true, children);
        for (CountryItem child : children) {
            if (child.isExpandable()) {
                collectMaps(child.id, downloading, downloaded);
            } else if (child.status == 1 || child.status == 2 || child.status == 3) {
                downloading.add(child);
            } else {
                downloaded.add(child);
            }
        }
    }

    private final MapManager.StorageCallback mStorageCallback = new MapManager.StorageCallback() {
        @Override
        public void onStatusChanged(List<MapManager.StorageCallbackData> data) {
            // Only while this screen is shown, so a screen above it reports the failure itself.
            if (isResumed()) {
                for (MapManager.StorageCallbackData item : data) {
                    // status 3: download failed
                    if (item.isLeafNode && item.newStatus == 3) {
                        MapDownloadHelper.showError(getActivity(), item, null);
                        break;
                    }
                }
            }
            refreshData();
        }

        @Override
        public void onProgress(String countryId, long localSize, long remoteSize) {
            MapDownloadHelper.updateSpeed(countryId, localSize, remoteSize);
            adapter.updateItem(countryId);
        }
    };
}
