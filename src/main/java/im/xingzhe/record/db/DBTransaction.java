package im.xingzhe.record.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Single-method callback that does its work on the db passed in.
 */
public interface DBTransaction {

    /**
     * 执行事务
     * @param db 事务所在的数据库
     */
    void run(SQLiteDatabase db);
}
