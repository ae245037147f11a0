/*
 * Single shared helper for the database named by DB_NAME, created lazily by getInstance from the
 * context RecordContext supplies. It counts readable opens so the connection closes only when
 * matching close calls bring the count back to zero. It also caches one writable handle until that
 * close, and release shuts everything down at once.
 */
package im.xingzhe.record.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import im.xingzhe.record.RecordContext;

public class RecordDbHelper extends BaseDBHelper {

    public static final String DB_NAME = "xingzhe_record";
    public static final int DB_VERSION = 1;

    public static RecordDbHelper instance;
    /**
     * Incremented only by getReadableDatabase and decremented by close; e.g. two reads followed by
     * two closes shut the connection on the second close.
     */
    private int openCount = 0;
    private SQLiteDatabase writableDatabase;


    private RecordDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized RecordDbHelper getInstance() {
        if (instance == null) {
            instance = new RecordDbHelper(RecordContext.getContext());
        }
        return instance;
    }

    /**
     * Left empty: DBEntityParser creates the tables for autoCreate entities.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }


    /**
     * Only the call that brings openCount back to zero closes the connection and clears the cached
     * handle, so the next getWritableDatabase reopens.
     */
    @Override
    public synchronized void close() {
        // 当openCount == 0时，关闭数据库连接
        openCount--;
        if (openCount == 0) {
            super.close();
            writableDatabase = null;
        }
    }

    /**
     * 每次调用增加打开计数，需通过close()或release()释放连接
     *
     * @return 数据读写接口
     * @see #release()
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        openCount++;
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Reuses the cached handle without touching openCount; close() reaching zero, or
        // release(), clears the cache.
        if (writableDatabase == null) {
            writableDatabase = super.getWritableDatabase();
        }
        return writableDatabase;
    }

    /**
     * Closes no matter how many opens are outstanding and resets the count to 0, so no handle
     * obtained earlier should be used afterwards.
     */
    public void release() {
        super.close();
        this.openCount = 0;
        this.writableDatabase = null;
    }
}
