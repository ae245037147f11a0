/*
 * Computes the haversine great-circle distance in meters between two latitude/longitude pairs on a
 * sphere of radius 6378137 m; the TrackPoint overload reads each point's coordinates and delegates
 * to the numeric version.
 */
package im.xingzhe.record.util;

import im.xingzhe.record.db.entity.TrackPoint;

public class GeoUtils {

    private static double toRadians(double degree) {
        return degree * Math.PI / 180.0f;
    }

    /**
     * Haversine distance in meters, rounded to 0.1 mm. For example, 0.001 degree of latitude gives
     * about 111.3 m.
     */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // 地球半径 米
        double r = 6378137.0f;
        double lat1Rad = toRadians(lat1);
        double lat2Rad = toRadians(lat2);
        double lng1Rad = toRadians(lng1);
        double lng2Rad = toRadians(lng2);
        double l = Math.pow(Math.sin((lat1Rad - lat2Rad) / 2f), 2) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.pow(Math.sin((lng1Rad - lng2Rad) / 2f), 2);
        // The central angle is 2·asin(sqrt(l)), and the next line multiplies it by the radius to
        // get the arc length.
        l = Math.asin(Math.sqrt(l));
        l = 2 * r * l;
        // Rounds to four decimals, so 111.31949 m becomes 111.3195 m.
        l = Math.round(l * 10000) / 10000.0;
        return l;
    }

    public static double distance(TrackPoint p1, TrackPoint p2) {
        return distance(p1.getLatitude(), p1.getLongitude(), p2.getLatitude(), p2.getLongitude());
    }
}
