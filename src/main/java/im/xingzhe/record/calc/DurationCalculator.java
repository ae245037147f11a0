/*
 * Turns successive track points into elapsed time to count. It ignores points less than 1000 after
 * the last counted one, discounts long gaps covered slowly, and discounts long runs of near-zero
 * speed; any exception yields 0.
 */
package im.xingzhe.record.calc;

import im.xingzhe.record.util.GeoUtils;
import im.xingzhe.record.db.entity.TrackPoint;

public class DurationCalculator {

    private TrackPoint lastPoint;
    private long lastTime;
    private int slowCount;
    private int slowThreshold;

    private long diff(long time1, long time2) {
        return time1 - time2;
    }

    public long computeDuration(TrackPoint newPoint) {
        long duration = 0;
        try {
            if (newPoint != null) {
                long time = newPoint.getTime();
                if ((time - lastTime) >= 1000) { // update duration per 1s
                    // The first qualifying point only sets the baseline and returns 0. Later
                    // points return the gap to the previous point when that gap counts.
                    if (lastPoint == null) {
                        lastPoint = newPoint.clone();
                        lastTime = time;
                    } else {
                        long delta = diff(time, lastTime);
                        double dis = GeoUtils.distance(newPoint, lastPoint);
                        lastPoint = newPoint.clone();
                        lastTime = time;
                        if (delta > 60000) {
                            // 长时间无数据时, 平均速度足够大才计时
                            if (dis * 1000 / delta >= 1.388888955116272) {
                                duration = delta;
                            }
                        } else if (newPoint.getSpeed() < 0.0277f) {
                            slowCount ++;
                            // 连续慢速次数未达到阈值时才计时
                            if (slowCount < slowThreshold && delta >= 0) {
                                duration = delta;
                            }
                        } else {
                            slowCount = 0;
                            if (delta >= 0) {
                                duration = delta;
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) { }
        return duration;
    }

    public void reset() {
        lastPoint = null;
        lastTime = 0;
        slowCount = 0;
        // reset restores threshold 3, so setWorkoutType must be called after it to get a
        // type-specific value.
        slowThreshold = 3;
    }

    private int thresholdFor(int type) {
        switch (type) {
            case 1: return 12;
            default: return 3;
        }
    }

    public void setWorkoutType(int type) {
        slowThreshold = thresholdFor(type);
    }
}
