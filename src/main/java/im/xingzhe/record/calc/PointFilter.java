/*
 * Decides whether a track point is stored. The point must come at least about five seconds after
 * the last passing time check, and it must lie more than 5 metres from the last accepted point.
 */
package im.xingzhe.record.calc;

import im.xingzhe.record.util.GeoUtils;
import im.xingzhe.record.db.entity.TrackPoint;

// 决定轨迹点是否值得被记录
public class PointFilter {

    private long lastCheckTime;
    private TrackPoint lastAcceptedPoint;

    private boolean isTimeElapsed() {
        boolean res = false;
        long currentTime = System.currentTimeMillis();
        // Elapsed seconds are rounded, so 4500 ms rounds to 5 and passes. lastCheckTime starts at
        // 0, so the first call passes.
        if (Math.round((currentTime - lastCheckTime) / (double)1000) >= 5) { // 每5秒判断一次
            res = true;
        }
        if (res) {
            lastCheckTime = currentTime;
        }
        return res;
    }

    private boolean isFarEnough(TrackPoint newPoint) {
        boolean res = false;
        if (lastAcceptedPoint == null) {
            res = true;
        } else {
            double distance = GeoUtils.distance(newPoint, lastAcceptedPoint); // m
            if (distance > 5) { // 只有5米以上的变化，才有意义
                res = true;
            }
        }
        if (res) { // 否则不会更新lastAcceptedPoint
            lastAcceptedPoint = newPoint;
        }
        return res;
    }

    public void reset() {
        lastCheckTime = 0;
        lastAcceptedPoint = null;
    }

    public boolean accept(TrackPoint point) {
        boolean res = false;
        if (point != null) {
            // 满足条件1. 时间间隔不小于5秒
            // 满足条件2. 地点变化大于5米
            if (isTimeElapsed() && isFarEnough(point)) {
                res = true;
            }
        }
        return res;
    }
}
