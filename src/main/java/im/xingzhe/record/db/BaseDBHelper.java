/*
 * Base SQLiteOpenHelper that keeps one DBEntityParser per entity class, so field-to-column mapping
 * and table creation happen once per class and are then reused. registerTable builds parsers up
 * front, and getEntityParser builds them on first request. Either way the parser gets the writable
 * database, which opens the connection and, for autoCreate entities, runs CREATE TABLE IF NOT
 * EXISTS. The helper can also seed the database file from a bundled asset, check whether a table
 * exists, and close cursors and streams while tolerating null.
 */
package im.xingzhe.record.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import im.xingzhe.record.util.DebugLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public abstract class BaseDBHelper extends SQLiteOpenHelper {

    /**
     * Taken from the runtime class, so subclasses log under their own simple name, e.g.
     * RecordDbHelper.
     */
    protected final String TAG = this.getClass().getSimpleName();

    /**
     * 数据库操作的Context
     */
    private Context context;
    /**
     * Cache keyed by entity class; registerTable and getEntityParser fill it, and nothing here
     * ever empties it.
     */
    private HashMap<Class,DBEntityParser> entityParsers;

    public BaseDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(context, name, factory, version, null);
    }

    public BaseDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
        this.context = context;
        this.entityParsers = new HashMap<>(); // 初始化
    }

    /**
     * 从assets中拷贝db文件
     *
     * @return true 成功拷贝，false 失败
     */
    protected boolean copyDBFile() {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        // Copies assets/<name>.db to the database path of the same name without the extension,
        // overwriting any file already there; getDatabaseName is the name given to the
        // constructor.
        DebugLog.info(TAG, "copy DB File " + getDatabaseName());
        try {
            // 读取输入流
            inputStream = context.getAssets().open(getDatabaseName() + ".db");
            // 获取数据库路径
            File databaseFile = context.getDatabasePath(getDatabaseName());
            // If the databases directory is missing and cannot be made, nothing is written and
            // false is returned.
            if (databaseFile.getParentFile().exists() || databaseFile.getParentFile().mkdirs()) {
                // 输出数据库
                outputStream = new FileOutputStream(databaseFile);
                // 缓冲区
                byte[] buffer = new byte[8192];
                int len;
                // 写入数据库文件
                while ((len = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, len);
                    // Flushes after each 8 KB chunk; the finally block closes both streams on
                    // every path, including the early returns.
                    outputStream.flush();
                }
                // 拷贝数据库成功
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // 关闭输入输出流
            free(inputStream);
            free(outputStream);
        }
    }

    public synchronized void free(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * IO errors on close are printed and swallowed, so a failed close cannot change the caller's
     * result.
     */
    public void free(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public <T> DBEntityParser<T> getEntityParser(Class<T> clazz) {
        // Raw lookup; on a miss the parser is built against the writable database, which can
        // create the table, and is cached for later calls.
        DBEntityParser parser = entityParsers.get(clazz);
        if (parser == null) {
            parser = new DBEntityParser(this.getWritableDatabase(), clazz);
            entityParsers.put(clazz, parser);
        }
        return parser;
    }

    /**
     * 判断表是否存在
     *
     * @param db        数据库连接
     * @param tableName 表名
     * @return true 表存在，false 表不存在
     */
    protected boolean isTableExist(SQLiteDatabase db, String tableName) {
        // Counts sqlite_master rows of type table with this name, bound as a parameter, so a count
        // above 0 means present and 0 means absent.
        Cursor countCursor = db.rawQuery("select Count(*) from sqlite_master where type=\"table\" and name=?", new String[]{tableName});
        boolean tableExist = false;
        if (countCursor.moveToFirst()) {
            int count = countCursor.getInt(0);
            DebugLog.info(TAG, "check table count = " + count);
            if (count > 0) {
                tableExist = true;
            }
        }
        countCursor.close();
        return tableExist;
    }

    public void registerTable(Class<?>... entities) {
        if (entities != null) {
            for (Class entityClass : entities) {
                // Always rebuilds and replaces any cached parser; registering an existing table
                // again is harmless because creation uses IF NOT EXISTS.
                DBEntityParser parser = new DBEntityParser(this.getWritableDatabase(), entityClass);
                entityParsers.put(entityClass, parser);
            }
        }

    }
}
