/*
 * Holds one GPS fix of a workout as a flat row: the Location constructor copies position, fix time
 * and speed, and workoutId links the point to its Workout. clone makes a field-by-field copy; as
 * the fields are primitives and immutable Longs, the copy shares no mutable state with the source.
 */
package im.xingzhe.record.db.entity;

import android.location.Location;

import im.xingzhe.record.db.DBColumn;
import im.xingzhe.record.db.DBTable;

/**
 * One recorded GPS fix of a workout. Column names are the field names; the key is the rowid.
 */
@DBTable
public class TrackPoint implements Cloneable {

    /**
     * Boxed, so it stays null until an id is set.
     */
    @DBColumn(primaryKey = true)
    private Long id;
    private Long workoutId;
    private double latitude;
    private double longitude;
    private long time;      // ms, from the fix
    private double speed;   // m/s

    public TrackPoint() {
    }

    public TrackPoint(Long workoutId, Location location) {
        this.workoutId = workoutId;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.time = location.getTime();
        // Location.getSpeed gives a float in m/s, widened here to double; it is 0 when the fix
        // carries no speed.
        this.speed = location.getSpeed();
    }

    @Override
    public TrackPoint clone() {
        try {
            return (TrackPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable and Object.clone only throws for
            // classes that do not.
            throw new AssertionError(e);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWorkoutId() {
        return workoutId;
    }

    public void setWorkoutId(Long workoutId) {
        this.workoutId = workoutId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
