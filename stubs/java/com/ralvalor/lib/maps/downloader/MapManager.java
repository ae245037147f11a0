// Stand-in for the map engine's map downloader (com.ralvalor.lib.maps.downloader.MapManager).
//
// The world of maps is read from world.tsv on the classpath (stubs/data/world.tsv): one line per
// map or group, tab-separated: id, parent id ("-" for the root), name, size in bytes and box
// "minLat,minLon,maxLat,maxLon" (both "-" for groups), data version, fail count. Lines starting
// with '#' are comments.
//
// Status codes: 0 unknown id, 1 downloading, 2 queued, 3 failed, 4 downloaded with an update
// available, 5 downloaded, 6 not downloaded, 7 group with some (not all) of its maps downloaded.
// A group is 1 while any of its maps is queued or downloading, else 3 if one failed, else 5 (4 if
// one has an update) when all are downloaded, else 7 when some are, else 6.
//
// A downloaded map is the file <data storage path>maps/<id>.map, first line "version=<n>"; a
// version lower than the world's makes it status 4. nativeDownload queues maps and fetches one at a
// time: the head stays queued for one 100 ms tick, then downloads 10% per 100 ms tick (about 1 s),
// then the file is written and the map is 5.
// Failure: a map whose fail count is N fails (status 3, half way) on its first N download
// attempts in each application run; world.tsv gives Maldives a fail count of 1, so its first
// download fails and a retry succeeds.
//
// Callbacks are posted to the main looper. State (queue, subscribers, fail counts) lives as long as
// the BaseApplication instance.
package com.ralvalor.lib.maps.downloader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ralvalor.lib.maps.BaseApplication;
import com.ralvalor.lib.maps.Framework;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MapManager {
    private static final long TICK_MS = 100;
    private static final int TICK_PERCENT = 10;

    public interface StorageCallback {
        void onStatusChanged(List<StorageCallbackData> data);

        void onProgress(String countryId, long localSize, long remoteSize);
    }

    public static class StorageCallbackData {
        public final String countryId;
        public final int newStatus;
        public final boolean isLeafNode;

        StorageCallbackData(String countryId, int newStatus, boolean isLeafNode) {
            this.countryId = countryId;
            this.newStatus = newStatus;
            this.isLeafNode = isLeafNode;
        }
    }

    /** One line of world.tsv plus its download state. */
    private static class Node {
        String id;
        String name;
        Node parent;
        final List<Node> children = new ArrayList<>();
        long size;
        double[] box;
        int version;
        int failures;
        /** 0 (state on disk), or 1, 2, 3 while queued, downloading or failed. */
        int state;
        long done;
    }

    private static Handler sHandler;
    private static Map<String, Node> sNodes;
    private static Node sRoot;
    private static final List<StorageCallback> sCallbacks = new ArrayList<>();
    private static final LinkedList<Node> sQueue = new LinkedList<>();
    private static Node sCurrent;

    private MapManager() {
    }

    /** Loads the world afresh for each application instance (BaseApplication.onCreate). */
    public static void reset() {
        if (sHandler != null) {
            sHandler.removeCallbacksAndMessages(null);
        }
        sHandler = new Handler(Looper.getMainLooper());
        sCallbacks.clear();
        sQueue.clear();
        sCurrent = null;
        sNodes = new LinkedHashMap<>();
        sRoot = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                MapManager.class.getResourceAsStream("/world.tsv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t");
                Node n = new Node();
                n.id = f[0];
                n.name = f[2];
                n.size = f[3].equals("-") ? 0 : Long.parseLong(f[3]);
                if (!f[4].equals("-")) {
                    String[] b = f[4].split(",");
                    n.box = new double[]{Double.parseDouble(b[0]), Double.parseDouble(b[1]),
                            Double.parseDouble(b[2]), Double.parseDouble(b[3])};
                }
                n.version = Integer.parseInt(f[5]);
                n.failures = Integer.parseInt(f[6]);
                if (f[1].equals("-")) {
                    sRoot = n;
                } else {
                    n.parent = sNodes.get(f[1]);
                    n.parent.children.add(n);
                }
                sNodes.put(n.id, n);
            }
        } catch (IOException e) {
            throw new IllegalStateException("world.tsv unreadable", e);
        }
    }

    private static Node node(String id) {
        return id == null ? null : sNodes.get(id);
    }

    private static List<Node> leaves(Node n) {
        List<Node> out = new ArrayList<>();
        if (n.children.isEmpty()) {
            out.add(n);
        } else {
            for (Node child : n.children)
                out.addAll(leaves(child));
        }
        return out;
    }

    private static File mapFile(Node n) {
        return new File(BaseApplication.getDataStoragePath() + "maps/" + n.id + ".map");
    }

    /** Version of the map on disk, -1 when there is none. */
    private static int fileVersion(Node n) {
        File file = mapFile(n);
        if (!file.exists()) {
            return -1;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line != null && line.startsWith("version=") ? Integer.parseInt(line.substring(8).trim()) : 0;
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static int status(Node n) {
        if (n.children.isEmpty()) {
            if (n.state != 0) {
                return n.state;
            }
            int version = fileVersion(n);
            return version < 0 ? 6 : (version < n.version ? 4 : 5);
        }
        boolean busy = false, failed = false, update = false;
        int downloaded = 0;
        List<Node> leaves = leaves(n);
        for (Node leaf : leaves) {
            int s = status(leaf);
            busy |= s == 1 || s == 2;
            failed |= s == 3;
            update |= s == 4;
            if (s == 4 || s == 5) {
                downloaded++;
            }
        }
        if (busy) {
            return 1;
        }
        if (failed) {
            return 3;
        }
        if (downloaded == leaves.size()) {
            return update ? 4 : 5;
        }
        return downloaded > 0 ? 7 : 6;
    }

    /** Fills a CountryItem from the world and the download state. */
    static void fill(CountryItem item) {
        Node n = node(item.id);
        if (n == null) {
            item.name = item.id;
            item.directParentId = sRoot.id;
            item.directParentName = sRoot.name;
            item.topmostParentId = null;
            item.topmostParentName = null;
            item.status = 0;
            item.progress = 0;
            item.size = item.totalSize = item.enqueuedSize = 0;
            item.expandable = false;
            return;
        }
        item.name = n.name;
        item.directParentId = n.parent == null ? "" : n.parent.id;
        item.directParentName = n.parent == null ? "" : n.parent.name;
        Node top = n;
        while (top.parent != null && top.parent != sRoot)
            top = top.parent;
        boolean deep = top != n;
        item.topmostParentId = deep ? top.id : null;
        item.topmostParentName = deep ? top.name : null;
        item.status = status(n);
        item.expandable = !n.children.isEmpty();
        long total = 0, local = 0, enqueued = 0, enqueuedDone = 0;
        for (Node leaf : leaves(n)) {
            int s = status(leaf);
            total += leaf.size;
            if (s == 4 || s == 5) {
                local += leaf.size;
            }
            if (s == 1 || s == 2) {
                local += leaf.done;
                enqueued += leaf.size;
                enqueuedDone += leaf.done;
            }
        }
        item.totalSize = total;
        item.size = local;
        item.enqueuedSize = enqueued;
        item.progress = enqueued > 0 ? (int) (enqueuedDone * 100 / enqueued) : 0;
    }

    public static String nativeGetRoot() {
        return sRoot.id;
    }

    public static String nativeGetName(String id) {
        Node n = node(id);
        return n == null ? id : n.name;
    }

    /**
     * Appends the children of parentId to out; with downloadedOnly only those that are downloaded
     * or on their way (status other than 0 and 6).
     */
    public static void nativeListItems(String parentId, double lat, double lon, boolean hasLocation,
                                       boolean downloadedOnly, List<CountryItem> out) {
        Node parent = node(parentId);
        if (parent == null) {
            return;
        }
        for (Node child : parent.children) {
            CountryItem item = CountryItem.fill(child.id);
            if (!downloadedOnly || (item.status != 0 && item.status != 6)) {
                out.add(item);
            }
        }
    }

    /** Maps with an update under rootId (the whole world for null). */
    public static UpdateInfo nativeGetUpdateInfo(String rootId) {
        Node n = rootId == null ? node(nativeGetRoot()) : node(rootId);
        int count = 0;
        long size = 0;
        if (n != null) {
            for (Node leaf : leaves(n)) {
                if (status(leaf) == 4) {
                    count++;
                    size += leaf.size;
                }
            }
        }
        return new UpdateInfo(count, size);
    }

    /** Returns the slot to pass to nativeUnsubscribe. */
    public static int nativeSubscribe(StorageCallback callback) {
        sCallbacks.add(callback);
        return sCallbacks.size();
    }

    public static void nativeUnsubscribe(int slot) {
        if (slot > 0 && slot <= sCallbacks.size()) {
            sCallbacks.set(slot - 1, null);
        }
    }

    /** Queues every map of id (a map or a group) that is not downloaded, failed or outdated. */
    public static void nativeDownload(String id) {
        Node n = node(id);
        if (n == null) {
            return;
        }
        for (Node leaf : leaves(n)) {
            int s = status(leaf);
            if (s == 6 || s == 3 || s == 4) {
                leaf.state = 2;
                leaf.done = 0;
                sQueue.add(leaf);
                notifyStatus(leaf);
            }
        }
        startNextIfIdle();
    }

    /** Stops and unqueues the maps of id; failed ones are reset too. */
    public static void nativeCancel(String id) {
        Node n = node(id);
        if (n == null) {
            return;
        }
        for (Node leaf : leaves(n)) {
            if (leaf.state == 0) {
                continue;
            }
            if (leaf == sCurrent) {
                sHandler.removeCallbacks(sTick);
                sCurrent = null;
            }
            sQueue.remove(leaf);
            leaf.state = 0;
            leaf.done = 0;
            notifyStatus(leaf);
        }
        startNextIfIdle();
    }

    /** Cancels and removes the map files of id. */
    public static void nativeDelete(String id) {
        Node n = node(id);
        if (n == null) {
            return;
        }
        nativeCancel(id);
        for (Node leaf : leaves(n)) {
            if (mapFile(leaf).delete()) {
                notifyStatus(leaf);
            }
        }
    }

    /** Centres the map on the box of id's maps. */
    public static void nativeShow(String id) {
        Node n = node(id);
        if (n == null) {
            return;
        }
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        for (Node leaf : leaves(n)) {
            if (leaf.box == null) {
                continue;
            }
            minLat = Math.min(minLat, leaf.box[0]);
            minLon = Math.min(minLon, leaf.box[1]);
            maxLat = Math.max(maxLat, leaf.box[2]);
            maxLon = Math.max(maxLon, leaf.box[3]);
        }
        if (minLat <= maxLat) {
            Framework.nativeZoomToPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2, 6, true);
        }
    }

    /** Id of the map whose box holds the point (the smallest if several), or null. */
    public static String nativeFindCountry(double lat, double lon) {
        Node found = null;
        double foundArea = Double.MAX_VALUE;
        for (Node leaf : leaves(node(nativeGetRoot()))) {
            double[] b = leaf.box;
            if (b != null && lat >= b[0] && lat <= b[2] && lon >= b[1] && lon <= b[3]) {
                double area = (b[2] - b[0]) * (b[3] - b[1]);
                if (area < foundArea) {
                    found = leaf;
                    foundArea = area;
                }
            }
        }
        return found == null ? null : found.id;
    }

    public static boolean nativeIsLegacyMode() {
        return false;
    }

    /** The stand-in never retries by itself, so a failure is final until the user retries. */
    public static boolean nativeIsAutoretryFailed() {
        return true;
    }

    /** No mobile-data warning here: runs the action at once. */
    public static void warnOn3g(Activity activity, long size, Runnable onAccept) {
        onAccept.run();
    }

    /** Downloads id again, then runs the action. */
    public static void warn3gAndRetry(Activity activity, String id, Runnable onAccept) {
        nativeDownload(id);
        onAccept.run();
    }

    private static void startNextIfIdle() {
        if (sCurrent != null || sQueue.isEmpty()) {
            return;
        }
        sCurrent = sQueue.removeFirst();
        sHandler.postDelayed(sTick, TICK_MS);
    }

    private static final Runnable sTick = new Runnable() {
        @Override
        public void run() {
            Node n = sCurrent;
            if (n == null) {
                return;
            }
            if (n.state == 2) {
                n.state = 1;
                notifyStatus(n);
            } else {
                n.done = Math.min(n.size, n.done + n.size * TICK_PERCENT / 100);
                notifyProgress(n);
                if (n.failures > 0 && n.done * 2 >= n.size) {
                    n.failures--;
                    finish(n, 3);
                    return;
                }
                if (n.done >= n.size) {
                    finish(n, writeMapFile(n) ? 0 : 3);
                    return;
                }
            }
            sHandler.postDelayed(this, TICK_MS);
        }
    };

    private static void finish(Node n, int state) {
        n.state = state;
        n.done = 0;
        sCurrent = null;
        notifyStatus(n);
        startNextIfIdle();
    }

    private static boolean writeMapFile(Node n) {
        File file = mapFile(n);
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("version=" + n.version + "\nid=" + n.id + "\nname=" + n.name + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Tells subscribers the new status of a map and of each group above it. */
    private static void notifyStatus(Node leaf) {
        final List<StorageCallbackData> data = new ArrayList<>();
        for (Node n = leaf; n != null && n != sRoot; n = n.parent)
            data.add(new StorageCallbackData(n.id, status(n), n.children.isEmpty()));
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StorageCallback callback : new ArrayList<>(sCallbacks)) {
                    if (callback != null) {
                        callback.onStatusChanged(data);
                    }
                }
            }
        });
    }

    /** Tells subscribers the bytes done of a map and of each group above it. */
    private static void notifyProgress(Node leaf) {
        for (Node n = leaf; n != null && n != sRoot; n = n.parent) {
            final CountryItem item = CountryItem.fill(n.id);
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (StorageCallback callback : new ArrayList<>(sCallbacks)) {
                        if (callback != null) {
                            callback.onProgress(item.id, item.size, item.totalSize);
                        }
                    }
                }
            });
        }
    }
}
