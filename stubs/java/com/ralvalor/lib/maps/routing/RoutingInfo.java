// Stand-in for the map engine's route summary (com.ralvalor.lib.maps.routing.RoutingInfo): time and
// distance of a route, or of what is left of it while following. The stand-in's routes are straight
// lines with no turns, so the next "turn" is the target.
package com.ralvalor.lib.maps.routing;

import java.util.Locale;

public class RoutingInfo {
    /** Metres per second per router: 0 drive (50 km/h), 1 walk (5 km/h). */
    private static final double DRIVE_SPEED = 50 / 3.6;
    private static final double WALK_SPEED = 5 / 3.6;

    public int totalTimeInSeconds;
    public String distToTarget;
    public String targetUnits;
    public String distToTurn;
    public String turnUnits;

    /** Info for a distance in metres travelled with router 0 (drive) or 1 (walk). */
    public static RoutingInfo of(double meters, int router) {
        RoutingInfo info = new RoutingInfo();
        info.totalTimeInSeconds = (int) Math.round(meters / (router == 1 ? WALK_SPEED : DRIVE_SPEED));
        if (meters < 1000) {
            info.distToTarget = String.valueOf(Math.round(meters));
            info.targetUnits = "m";
        } else {
            info.distToTarget = String.format(Locale.US, "%.1f", meters / 1000);
            info.targetUnits = "km";
        }
        info.distToTurn = info.distToTarget;
        info.turnUnits = info.targetUnits;
        return info;
    }
}
