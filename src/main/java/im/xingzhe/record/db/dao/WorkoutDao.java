/*
 * Stores workouts and their track points, using its own TrackPointDao for the point table; points
 * belong to a workout through their workoutId column. Deleting a workout removes its points first,
 * inserts copy the new row id into the entity, and saveByServerId matches records by serverId to
 * choose insert or update. savePoints puts many point inserts into one transaction.
 */
package im.xingzhe.record.db.dao;

import android.database.sqlite.SQLiteDatabase;

import im.xingzhe.record.db.DBTransaction;
import im.xingzhe.record.db.RecordDbHelper;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import java.util.List;

public class WorkoutDao extends BaseDao<Workout> {

    /**
     * Built in the constructor on the same RecordDbHelper singleton; it locks separately, since
     * synchronization is per instance.
     */
    TrackPointDao trackPointDao;

    public WorkoutDao() {
        super(RecordDbHelper.getInstance(), Workout.class);
        trackPointDao = new TrackPointDao();
    }

    /**
     * 插入一个轨迹点
     *
     * @param point
     */
    public void addPoint(final TrackPoint point) {
        // Goes through TrackPointDao's override, so point receives its row id.
        trackPointDao.insert(point);
    }

    /**
     * 删除记录及其轨迹点
     *
     * @param entity
     * @return
     */
    public boolean delete(Workout entity) {

        // 1. delete any point
        trackPointDao.delete("workoutId=?", new String[]{entity.getId().toString()});
        // 2. delete workout
        return delete(entity.getId());
    }

    /**
     * @param workoutId
     * @return
     */
    public boolean deleteAllPoints(Long workoutId) {

        // A null id deletes nothing; otherwise true only if at least one point row was removed.
        if (workoutId != null) {
            return trackPointDao.delete("workoutId=?", new String[]{workoutId.toString()});
        }
        return false;
    }

    /**
     * 根据记录在服务器的id删除记录
     * 结果可能有重复记录, 因此删除该serverId的所有记录.
     *
     * @param serverId 记录在服务器的id
     * @return if deleted some Workouts with id
     */
    public boolean deleteByServerId(Long serverId) {
        // Each workout with this serverId is deleted with its points; true means at least one
        // matched, whatever the single deletes return.
        if (serverId != null) {
            List<Workout> workouts = query("serverId=?", serverId.toString());
            if (!workouts.isEmpty()) {
                for (Workout w : workouts) {
                    delete(w);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 当前用户及没有用户记录
     *
     * @return
     */
    public List<Workout> findNullOrUserWorkout(String uid, int page, int pageSize) {
        // Rows with a null userId are included for any uid; page 2 with pageSize 10 gives limit
        // "10,10", newest startTime first.
        return query("userId=? or userId is null", new String[]{uid}, null, null, "startTime DESC", page, pageSize);
    }

    /**
     * 查询所有没有与用户绑定的信息
     *
     * @param page
     * @param pageSize
     * @return
     */
    public List<Workout> findNullUserWorkout(int page, int pageSize) {
        return query("userId is null", null, null, null, "startTime DESC", page, pageSize);
    }

    public List<TrackPoint> getAllPoint(Workout entity) {
        return trackPointDao.queryByWorkoutId(entity.getId());
    }

    /**
     * 获取当前的记录的最后一个Point
     *
     * @param entity
     * @return
     */
    public TrackPoint getEndPoint(Workout entity) {

        // The offset is count minus one, so 25 points give "24,1", the last row in query order;
        // with no points the list is empty and null is returned.
        long count = trackPointDao.count("workoutId=?", new String[]{entity.getId().toString()});

        String limit = (count - 1) + "," + 1;// 偏移到最后一条记录,偏移量从0开始

        List<TrackPoint> points = trackPointDao.query("workoutId=?", new String[]{entity.getId().toString()}, null, null, null, limit);
        return points.isEmpty() ? null : points.get(0);

    }

    /**
     * 获取当前的记录的第一个Point
     *
     * @param entity
     * @return
     */
    public TrackPoint getFirstPoint(Workout entity) {
        // Page 1 of size 1 becomes limit "0,1", the first row in query order.
        List<TrackPoint> points = trackPointDao.query("workoutId=?", new String[]{entity.getId().toString()}, null, null, null, 1, 1);
        return points.isEmpty() ? null : points.get(0);
    }

    /**
     * 获取当前的记录的轨迹数
     *
     * @param workout
     * @return
     */
    public long getPointCount(Workout workout) {
        Long wid = workout.getId();
        // An unsaved workout has a null id and counts 0 without a query.
        return wid == null ? 0 : trackPointDao.count("workoutId=?", new String[]{wid.toString()});
    }

    @Override
    public long insert(Workout entity) {
        long rowId = super.insert(entity);
        entity.setId(rowId);
        return rowId;
    }

    /**
     * query by server id
     *
     * @param serverId 服务器记录id
     * @return
     */
    public Workout queryByServerId(Long serverId) {
        // serverId must be non-null; among duplicates only the first returned row is used.
        List<Workout> workouts = query("serverId=?", serverId.toString());
        return workouts.isEmpty() ? null : workouts.get(0);
    }

    /**
     * 根据服务器id查询并判断是否插入或者更新本地记录
     *
     * @param entity 要保存的实体
     * @return workout id
     */
    public Long saveByServerId(Workout entity) {
        // A found record's local id is copied into entity so that update targets that row by
        // primary key.
        Workout workout = queryByServerId(entity.getServerId());
        if (workout == null) {
            insert(entity);
        } else {
            entity.setId(workout.getId());
            update(entity);
        }
        return entity.getId();
    }

    // 在一个事务中保存所有轨迹点
    public void savePoints(final List<TrackPoint> points) {
        // All points go through the transaction's database handle. An exception on any point rolls
        // back every insert and is passed on to the caller.
        doInTransaction(new DBTransaction() {

            @Override
            public void run(SQLiteDatabase db) {
                // This is the inherited two-argument insert, not TrackPointDao's override, so the
                // row id is not copied into p.
                for (TrackPoint p : points) {
                    trackPointDao.insert(db, p);
                }
            }
        });
    }

    /**
     * 将没有用户的记录绑定到指定用户
     *
     * @param uid
     */
    public void updateNullUserWorkout(String uid) {
        // Assigns every workout without a userId to uid in one statement.
        executeSql("update " + entityParser.getTableName() + " set userId=? where userId is null", uid);
    }
}
