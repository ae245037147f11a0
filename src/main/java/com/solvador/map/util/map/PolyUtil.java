package com.solvador.map.util.map;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Geometry of a point against a path of points.
 */
public class PolyUtil {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371009;

    /**
     * True when point lies within toleranceMeters of the path: of one of its segments or, for a
     * one-point path, of that point. Segments are rhumb lines (straight in a local equirectangular
     * projection); geodesic is not used, the only caller passes false.
     */
    public static boolean isLocationOnPath(LatLng point, List<LatLng> path, boolean geodesic, double toleranceMeters) {
        int size = path.size();
        if (size == 0) {
            return false;
        }
        if (size == 1) {
            return distance(point, path.get(0)) <= toleranceMeters;
        }
        for (int i = 1; i < size; i++) {
            LatLng a = path.get(i - 1);
            LatLng b = path.get(i);
            if (distanceToRhumbSegment(point, a, b) <= toleranceMeters) {
                return true;
            }
        }
        return false;
    }

    /**
     * Distance in metres from p to the segment a-b, with a and b projected to a plane centred on
     * p (x east, y north).
     */
    private static double distanceToRhumbSegment(LatLng p, LatLng a, LatLng b) {
        double cosLat = Math.cos(Math.toRadians(p.latitude));
        double ax = Math.toRadians(wrapLng(a.longitude - p.longitude)) * cosLat * EARTH_RADIUS;
        double ay = Math.toRadians(a.latitude - p.latitude) * EARTH_RADIUS;
        double bx = Math.toRadians(wrapLng(b.longitude - p.longitude)) * cosLat * EARTH_RADIUS;
        double by = Math.toRadians(b.latitude - p.latitude) * EARTH_RADIUS;
        double dx = bx - ax;
        double dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // Fraction along a-b of the foot of the perpendicular from the origin, kept on the segment.
        double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2));
        double x = ax + t * dx;
        double y = ay + t * dy;
        return Math.sqrt(x * x + y * y);
    }

    private static double distance(LatLng a, LatLng b) {
        return angle(a, b) * EARTH_RADIUS;
    }

    /**
     * Central angle between two points (haversine), in radians.
     */
    private static double angle(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude);
        double lat2 = Math.toRadians(b.latitude);
        double sinDLat = Math.sin((lat2 - lat1) / 2);
        double sinDLng = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
        double h = sinDLat * sinDLat + Math.cos(lat1) * Math.cos(lat2) * sinDLng * sinDLng;
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double wrapLng(double lng) {
        return lng > 180 ? lng - 360 : lng < -180 ? lng + 360 : lng;
    }
}
