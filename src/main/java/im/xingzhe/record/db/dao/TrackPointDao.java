/*
 * Persists TrackPoint entities through BaseDao on the RecordDbHelper singleton, copies each new
 * row id into the point and lists one workout's points.
 */
package im.xingzhe.record.db.dao;

import im.xingzhe.record.db.RecordDbHelper;
import im.xingzhe.record.db.entity.TrackPoint;

import java.util.List;

public class TrackPointDao extends BaseDao<TrackPoint> {

    public TrackPointDao() {
        super(RecordDbHelper.getInstance(), TrackPoint.class);
    }

    /**
     * Only this one-argument overload copies the row id, -1 on failure, into the point.
     */
    @Override
    public long insert(TrackPoint entity) {
        long id = super.insert(entity);
        entity.setId(id);
        return id;
    }

    /**
     * 获取当前的记录的所有Points
     *
     * @param workoutId
     * @return
     */
    public List<TrackPoint> queryByWorkoutId(long workoutId) {
        return query("workoutId=?", String.valueOf(workoutId));
    }
}
