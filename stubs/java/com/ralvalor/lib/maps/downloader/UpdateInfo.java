// Stand-in for the map engine's update summary (com.ralvalor.lib.maps.downloader.UpdateInfo): how
// many downloaded maps have a newer version, and their total size.
package com.ralvalor.lib.maps.downloader;

public class UpdateInfo {
    public final int filesCount;
    public final long totalSize;

    public UpdateInfo(int filesCount, long totalSize) {
        this.filesCount = filesCount;
        this.totalSize = totalSize;
    }
}
