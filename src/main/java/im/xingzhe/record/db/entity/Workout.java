/*
 * Holds one recorded navigation as a database row and as a Parcelable. Totals are built by
 * accumulation: addDistance, addDuration and addPoints add to the stored values, while the plain
 * setters replace them. setStartPoint and setEndPoint copy a TrackPoint's coordinates into flat
 * start and end columns, so the row keeps no reference to the points. The trackPoints list lives
 * only in memory.
 */
package im.xingzhe.record.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import im.xingzhe.record.db.DBColumn;
import im.xingzhe.record.db.DBIgnore;
import im.xingzhe.record.db.DBTable;

import java.util.List;

/**
 * One recorded navigation. Column names are the field names; the key is the rowid.
 * workStatus: 17 recording, 32 done. uploadStatus: 0/1 waiting, 2 uploading, 3 uploaded.
 * Distances are in metres, times and durations in ms.
 */
@DBTable
public class Workout implements Parcelable {

    @DBColumn(primaryKey = true)
    private Long id;
    private Long serverId;
    private String userId;      // profileNo of the owner, null when nobody was logged in
    private String uuid;
    private int workoutType;
    private int workStatus;
    private int uploadStatus;
    private long startTime;
    private long endTime;
    private double startLat;
    private double startLng;
    private double endLat;
    private double endLng;
    private double distance;
    private long duration;
    private double avgSpeed;
    /**
     * Counted through addPoints or setPointsCount and never derived from trackPoints, so it can
     * differ from that list's size.
     */
    private int pointsCount;
    private String title;
    private String source;
    private String encoding;    // encoded polyline of the track
    private long createTime;
    private long updateTime;

    /**
     * Excluded from the table by DBIgnore and left out of the parcel, so a Workout rebuilt from a
     * parcel has a null list.
     */
    @DBIgnore
    private List<TrackPoint> trackPoints;

    public Workout() {
    }

    /**
     * Sets only the owner; id and serverId start null and every number starts at zero.
     */
    public Workout(String userId) {
        this.userId = userId;
    }

    /**
     * Also sets startTime, which marks the start as taken.
     */
    public void setStartPoint(TrackPoint point) {
        // The start time comes from the fix, so a point whose time is 0 leaves startTime at 0,
        // just as before any start was set.
        startTime = point.getTime();
        startLat = point.getLatitude();
        startLng = point.getLongitude();
    }

    /**
     * Sets only the coordinates; unlike setStartPoint it does not touch endTime, which needs
     * setEndTime.
     */
    public void setEndPoint(TrackPoint point) {
        endLat = point.getLatitude();
        endLng = point.getLongitude();
    }

    public void addDistance(double distance) {
        // Adds to the running total: from 0, addDistance(120.5) then addDistance(80) leaves 200.5
        // metres.
        this.distance += distance;
    }

    public void addDuration(long duration) {
        // Accumulates in ms the same way; two calls with 30000 add up to 60000, one minute.
        this.duration += duration;
    }

    public void addPoints(int count) {
        // Adds count as given; a negative count lowers the total and nothing clamps it.
        this.pointsCount += count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(int workoutType) {
        this.workoutType = workoutType;
    }

    public int getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(int workStatus) {
        this.workStatus = workStatus;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    public void setUploadStatus(int uploadStatus) {
        this.uploadStatus = uploadStatus;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getStartLat() {
        return startLat;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    /** Named with a lower-case l, so the JSON key is "startlng". */
    public double getStartlng() {
        return startLng;
    }

    public void setStartlng(double startLng) {
        this.startLng = startLng;
    }

    public double getEndLat() {
        return endLat;
    }

    public void setEndLat(double endLat) {
        this.endLat = endLat;
    }

    public double getEndLng() {
        return endLng;
    }

    public void setEndLng(double endLng) {
        this.endLng = endLng;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    /**
     * Stored as given; nothing in this class derives it from distance and duration.
     */
    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public int getPointsCount() {
        return pointsCount;
    }

    public void setPointsCount(int pointsCount) {
        this.pointsCount = pointsCount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    // Parcelable: every stored field, id included; the points are not carried.

    protected Workout(Parcel in) {
        // readValue rather than readLong, because id and serverId are boxed and may be null;
        // writeValue on the writing side records that null.
        id = (Long) in.readValue(Long.class.getClassLoader());
        serverId = (Long) in.readValue(Long.class.getClassLoader());
        // readString returns null where writeString wrote null, so a workout without an owner
        // keeps a null userId.
        userId = in.readString();
        uuid = in.readString();
        workoutType = in.readInt();
        workStatus = in.readInt();
        uploadStatus = in.readInt();
        startTime = in.readLong();
        endTime = in.readLong();
        startLat = in.readDouble();
        startLng = in.readDouble();
        endLat = in.readDouble();
        endLng = in.readDouble();
        distance = in.readDouble();
        // duration is a long and avgSpeed a double; each read must match the type written at the
        // same position.
        duration = in.readLong();
        avgSpeed = in.readDouble();
        pointsCount = in.readInt();
        title = in.readString();
        source = in.readString();
        encoding = in.readString();
        createTime = in.readLong();
        updateTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order and types here must mirror the Parcel constructor exactly; adding a field to only
        // one of the two shifts every value after it.
        dest.writeValue(id);
        dest.writeValue(serverId);
        dest.writeString(userId);
        dest.writeString(uuid);
        dest.writeInt(workoutType);
        dest.writeInt(workStatus);
        dest.writeInt(uploadStatus);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeDouble(startLat);
        dest.writeDouble(startLng);
        dest.writeDouble(endLat);
        dest.writeDouble(endLng);
        dest.writeDouble(distance);
        dest.writeLong(duration);
        dest.writeDouble(avgSpeed);
        dest.writeInt(pointsCount);
        dest.writeString(title);
        dest.writeString(source);
        dest.writeString(encoding);
        dest.writeLong(createTime);
        dest.writeLong(updateTime);
    }

    @Override
    public int describeContents() {
        // 0, because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires this public static CREATOR; Android reads it to rebuild a Workout
     * through the protected Parcel constructor.
     */
    public static final Creator<Workout> CREATOR = new Creator<Workout>() {
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            // Returns an array of the requested size with every slot null, for the framework to
            // fill.
            return new Workout[size];
        }
    };
}
