/*
 * Maps entity objects of type T to rows of one SQLite table and back, using the DBEntityParser
 * that dbHelper supplies for the class to get the table name, primary keys and column-to-field
 * names. Writes turn fields into ContentValues through setValue, reads build a new T per cursor
 * row and fill it through getField, and key lookups bind strings from stringValue to the where
 * clause built by buildPKWhere. Each public method with a SQLiteDatabase parameter takes one from
 * dbHelper when given null, so a caller can pass a transaction's handle to keep all work on it.
 * The methods that run SQL are synchronized on the DAO instance; the other overloads only prepare
 * arguments and delegate to them. count, query and queryById hand the handle to freeDB afterwards.
 */
package im.xingzhe.record.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import im.xingzhe.record.util.DebugLog;
import im.xingzhe.record.util.ReflectUtils;
import im.xingzhe.record.db.BaseDBHelper;
import im.xingzhe.record.db.DBEntityParser;
import im.xingzhe.record.db.DBTransaction;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * T must have a no-argument constructor that newInstance can reach, because every read creates
 * entities that way.
 */
@SuppressWarnings("unchecked")
public abstract class BaseDao<T> {
    /**
     * Simple name of the runtime subclass, such as "WorkoutDao", used as the log tag.
     */
    protected final String TAG;
    /**
     * Entity class, used both to create entities on reads and to ask the parser for the persisted
     * fields.
     */
    protected final Class<T> clazz;
    /**
     * Supplies databases and the free calls that release statements and cursors.
     */
    protected BaseDBHelper dbHelper;
    /**
     * Parser for clazz, fetched once in the constructor; every method takes the table name, key
     * names and name mapping from it.
     */
    protected DBEntityParser<T> entityParser;

    /**
     * The parser is looked up from dbHelper here, so dbHelper must be non-null when a subclass
     * calls super.
     */
    @SuppressWarnings("unchecked")
    public BaseDao(BaseDBHelper dbHelper, Class<T> clazz) {

        this.dbHelper = dbHelper;
        this.clazz = clazz;
        entityParser = dbHelper.getEntityParser(clazz);
        TAG = this.getClass().getSimpleName();
    }

    /**
     * 构造主键的查询参数
     *
     * @param selection
     * @return
     */
    protected String buildPKWhere(String selection) {
        // Each primary key becomes "name=?" followed by " and ". With keys [a, b] and no
        // selection, the trailing " and " is dropped, giving "a=? and b=?". Values must be bound
        // in the order getPrimaryKeys returns.
        StringBuilder where = new StringBuilder();
        // With a non-empty selection such as "flag=1", it follows the last " and ", giving "a=?
        // and b=? and flag=1".
        List<String> pkNames = entityParser.getPrimaryKeys();
        // 必须按照pkNames 中的key顺序,使用 values中的value
        for (String pkName : pkNames) {
            where.append(pkName).append("=?").append(" and ");
        }
        // With an empty selection and no primary keys, the builder is empty and setLength(-5)
        // throws.
        if (TextUtils.isEmpty(selection)) {
            where.setLength(where.length() - " and ".length());
        } else {
            where.append(selection);
        }
        DebugLog.info(TAG, "build where cause: " + where.toString());
        return where.toString();
    }

    /**
     * 连接参数,用于统一进行bind操作.<br/>
     * 先放where子句中的,后放主键的
     *
     * @param selectionArgs
     * @param pkValues
     * @return
     */
    protected String[] concatArgs(String[] selectionArgs, String[] pkValues) {

        // The result holds selectionArgs first and pkValues after them: ["x"] and ["1","2"] give
        // ["x","1","2"]. Neither array may be null.
        String[] res = new String[selectionArgs.length + pkValues.length];
        System.arraycopy(selectionArgs, 0, res, 0, selectionArgs.length);
        System.arraycopy(pkValues, 0, res, selectionArgs.length, pkValues.length);
        return res;

    }

    /**
     * Count the item in table
     *
     * @return 记录数,-1表示失败
     */
    public long count() {
        // Null database, selection and arguments count every row of the table.
        return count(null, null, null);
    }

    /**
     * Count the item in table
     *
     * @param db
     * @return
     */
    public long count(SQLiteDatabase db) {
        return count(db, null, null);
    }

    /**
     * Count the item in table
     *
     * @param db
     * @param selection
     * @param selectionArgs
     * @return
     */
    public synchronized long count(SQLiteDatabase db, String selection,
                                   String[] selectionArgs) {
        db = db == null ? getReadableDatabase() : db;
        // The selection is given without the word where; "workoutId=?" gives "select count(*)
        // from" plus the table name plus " where workoutId=?", while null or empty counts all
        // rows.
        selection = TextUtils.isEmpty(selection) ? "" : " where " + selection;
        String sql = "select count(*) from " + entityParser.getTableName()
                + selection;

        // Stays -1 if simpleQueryForLong throws, which is how a failed count reaches the caller.
        long value = -1;
        SQLiteStatement stmt = db.compileStatement(sql);
        // Arguments bind as strings to 1-based positions, in the order their placeholders appear
        // in selection.
        if (selectionArgs != null && selectionArgs.length > 0) {
            for (int i = 0; i < selectionArgs.length; i++) {
                stmt.bindString(i + 1, selectionArgs[i]);
            }
        }
        try {
            value = stmt.simpleQueryForLong();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The statement is released in every case once compiled, and freeDB closes a read-only
            // database even when the caller passed it in.
            dbHelper.free(stmt);
            freeDB(db);
        }

        return value;
    }

    /**
     * Count the item in table
     *
     * @param selection
     * @param selectionArgs
     * @return
     */
    public long count(String selection, String[] selectionArgs) {
        return count(null, selection, selectionArgs);
    }

    /**
     * 带参数操作数据库<p/>参数 (null,null)可以完成清空表操作
     *
     * @param db            数据库引用
     * @param selection     where 条件(不能包含where)
     * @param selectionArgs
     * @return
     */
    public synchronized boolean delete(SQLiteDatabase db, String selection,
                                       String[] selectionArgs) {
        // A null selection removes every row of the table. The result is true only when the
        // database reports at least one deleted row.
        db = db == null ? getWritableDatabase() : db;

        return db.delete(entityParser.getTableName(), selection, selectionArgs) > 0;
    }

    /**
     * 通过实例对主键数据进行比对.
     *
     * @param db
     * @param pkDatas 数据表主键所对应的数据
     * @return
     */
    public boolean delete(SQLiteDatabase db, Serializable... pkDatas) {
        // pkDatas must match getPrimaryKeys in count and order, since buildPKWhere emits one
        // placeholder per key; stringValue turns a Date key into its milliseconds and a Boolean
        // into 1 or 0.
        String[] pkValues = new String[pkDatas.length];

        for (int i = 0; i < pkDatas.length; i++) {
            pkValues[i] = this.stringValue(pkDatas[i]);
        }

        String selection = buildPKWhere(null);
        return delete(db, selection, pkValues);
    }

    /**
     * 带参数操作数据库
     *
     * @param selection     where 条件(不能包含where)
     * @param selectionArgs
     * @return
     */
    public boolean delete(String selection, String[] selectionArgs) {
        return delete(null, selection, selectionArgs);
    }

    /**
     * 通过实例对主键数据进行比对.
     *
     * @param pkDatas 数据表主键所对应的数据
     * @return
     */
    public boolean delete(Serializable... pkDatas) {
        return delete(null, pkDatas);
    }

    /**
     * 支持事务的操作,调用有多个语句时可以使用此方法进行事务操作.<br>
     * 此方法可以不调用,单独使用beginTransaction,endTransaction
     */
    public synchronized void doInTransaction(DBTransaction transaction) {
        // A null transaction does nothing and opens no database.
        if (transaction != null) {
            // run gets this handle; work done on it, or passed to other DAO methods as their db
            // argument, joins the same transaction.
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();// 开启事务
            try {
                // If run throws, setTransactionSuccessful is skipped and endTransaction rolls
                // everything back. The exception is logged and rethrown to the caller.
                transaction.run(db);

                // 执行完毕,事务提交成功
                db.setTransactionSuccessful();
            } catch (Exception e) {
                DebugLog.warnThrowable(TAG, "Exception on doInTransaction:", e);
                throw e;
            } finally {
                db.endTransaction();
            }

        }
    }

    /**
     * 执行SQL需要自己保证处理了占位符数量
     *
     * @param db
     * @param sql
     * @param bindArgs
     */
    public synchronized void executeSql(SQLiteDatabase db, String sql,
                                        String... bindArgs) {
        // The caller must supply one bindArgs entry per placeholder in sql; with a null db the
        // statement runs on the writable database.
        db = db == null ? getWritableDatabase() : db;
        db.execSQL(sql, bindArgs);
    }

    /**
     * 执行SQL需要自己保证处理了占位符数量
     *
     * @param sql
     * @param bindArgs
     */
    public void executeSql(String sql, String... bindArgs) {
        executeSql(null, sql, bindArgs);
    }

    /**
     * 具体的字段类型就不验证了,简单将cursor具体的 getType 和 fields定义的类型转换.<br/>
     * 目前实现了 int,Integer,String,boolean,Boolean,long,float,Long,Float,double,Double,Short,byte[],Date
     *
     * @param cursor    查询cursor
     * @param fieldName example:test_int
     * @return
     */
    protected Object getField(Cursor cursor, String fieldName, Class<?> type) {

        Object value = null;
        // fieldName is a column name; query and queryById pass names read from this same cursor.
        int columnIndex = cursor.getColumnIndex(fieldName);

        // SQL NULL returns null before any type check, so the caller leaves the entity field as
        // the constructor set it.
        if (cursor.isNull(columnIndex)) {
            return null;
        }

        // Date is matched with isAssignableFrom and so also accepts its subclasses; every other
        // branch needs an exact class, boxed or primitive.
        if (Integer.class.equals(type) || int.class.equals(type)) {

            value = cursor.getInt(columnIndex);

        } else if (String.class.equals(type)) {

            value = cursor.getString(columnIndex);

        } else if (Boolean.class.equals(type) || boolean.class.equals(type)) {

            // Any nonzero integer reads as true, matching the 1 or 0 that setValue writes.
            value = cursor.getInt(columnIndex) != 0;

        } else if (Date.class.isAssignableFrom(type)) {

            // The stored milliseconds go to a public constructor of type taking one long; if none
            // exists or it fails, the error is printed and null is returned.
            long millis = cursor.getLong(columnIndex);
            try {

                Constructor<?> constructor = type.getConstructor(long.class);
                value = constructor.newInstance(millis);

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } else if (Long.class.equals(type) || long.class.equals(type)) {

            value = cursor.getLong(columnIndex);

        } else if (Float.class.equals(type) || float.class.equals(type)) {

            value = cursor.getFloat(columnIndex);

        } else if (Double.class.equals(type) || double.class.equals(type)) {

            value = cursor.getDouble(columnIndex);

        } else if (Short.class.equals(type) || short.class.equals(type)) {

            value = cursor.getShort(cursor.getColumnIndex(fieldName));

        } else if (Byte[].class.equals(type) || byte[].class.equals(type)) {

            value = cursor.getBlob(columnIndex);

        } else {

            // Unsupported types log a warning and return null, so the field is not set.
            DebugLog.warn(TAG, "column is " + fieldName
                    + " not an instance of " + type);
        }

        return value;
    }

    /**
     * get the fields and find the value for pks
     *
     * @param entity
     * @return
     * @throws IllegalAccessException
     */
    protected String[] getPKValues(T entity) throws IllegalAccessException {
        // Values come out in getPrimaryKeys order, matching buildPKWhere. A key with no matching
        // field leaves its entry null, while a found key field holding null makes the whole result
        // null.
        List<String> pkNames = entityParser.getPrimaryKeys();
        String[] pkValues = new String[pkNames.size()];
        for (int i = 0; i < pkValues.length; i++) {
            String key = pkNames.get(i);

            Field field = ReflectUtils.findField(entity, entityParser.getFieldName(key));
            if (field != null) {
                // setAccessible lets private key fields be read.
                field.setAccessible(true);
                Object pkValue = field.get(entity);
                if (pkValue == null) {
                    // 主键值为空,则返回空
                    return null;
                } else {
                    pkValues[i] = stringValue(pkValue);
                }

            }
        }

        return pkValues;
    }

    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * insert entity
     *
     * @param entity 数据实例
     * @return rowId 返回插入结果
     */
    public synchronized long insert(SQLiteDatabase db, T entity) {
        ContentValues values = new ContentValues();

        // Primary key fields are left out of the values, so the new row takes no key value from
        // the entity.
        List<Field> fields = entityParser.getFilterField(clazz);
        for (Field f : fields) {

            if (f != null && !entityParser.isPrimaryKey(f)) {
                ReflectUtils.makeAccessible(f);
                try {
                    // A field that cannot be read is printed and left out; the row is still
                    // inserted.
                    setValue(values, entity, f);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        db = db == null ? getWritableDatabase() : db;
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is returned
        // unchanged.
        long rowId = db.insert(entityParser.getTableName(), null, values);
        DebugLog.info(TAG, "insert : " + entityParser.getTableName()
                + " id=" + rowId);
        return rowId;
    }

    /**
     * insert entity
     *
     * @param entity
     * @return rowId
     */
    public long insert(T entity) {
        return insert(null, entity);
    }

    /**
     * 有主键的就先更新,没有主键的就插入
     *
     * @param entity
     * @return
     */
    public synchronized boolean insertOrUpdate(SQLiteDatabase db, T entity) {
        boolean result = true;
        String[] pkValues = null;
        db = db == null ? getWritableDatabase() : db;
        try {
            // If the key fields cannot be read, pkValues stays null and the entity is inserted as
            // new.
            pkValues = getPKValues(entity);

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        String where = buildPKWhere(null);
        if (pkValues == null) {
            // 主键为空,则直接插入数据
            result = insert(db, entity) > 0;
        } else {
            // Every column is fetched, but only the row count decides between update and insert.
            Cursor cursor = db.query(entityParser.getTableName(), null, where, pkValues, null, null, null);

            if (cursor.getCount() > 0) {
                result = update(db, entity);// 进行数据修改
            } else {
                // 进行数据插入, with the given key values, which insert would leave out
                ContentValues values = new ContentValues();
                try {
                    for (Field f : entityParser.getFilterField(clazz)) {
                        ReflectUtils.makeAccessible(f);
                        setValue(values, entity, f);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // True only when insert returns a row id above 0.
                result = db.insert(entityParser.getTableName(), null, values) > 0;
            }

            // Only this branch opens a cursor, so only it frees one.
            dbHelper.free(cursor);
        }

        return result;
    }

    /**
     * 有主键的就先更新,没有主键的就插入
     *
     * @param entity
     * @return
     */
    public boolean insertOrUpdate(T entity) {
        return insertOrUpdate(null, entity);
    }

    /**
     * query by where clause
     *
     * @param db
     * @param whereClause
     * @param whereArgs
     * @return
     */
    public List<T> query(SQLiteDatabase db, String whereClause, String... whereArgs) {
        return query(db, whereClause, whereArgs, null, null, null, 0, 0);
    }

    /**
     * page is 1-based: page 3 with pageSize 20 gives limit "40,20", which skips 40 rows and
     * returns 20. A page or pageSize of 0 or less means no limit.
     */
    public List<T> query(SQLiteDatabase db, String whereClause, String[] whereArgs, String groupBy,
                         String having, String orderBy, int page, int pageSize) {
        String limit = null;
        if (page > 0 && pageSize > 0) {
            limit = (page - 1) * pageSize + "," + pageSize;
        }
        return query(db, whereClause, whereArgs, groupBy, having, orderBy, limit);
    }

    /**
     * method query
     *
     * @return List<T>
     */
    public synchronized List<T> query(SQLiteDatabase db, String whereClause,
                                      String[] whereArgs, String groupBy, String having, String orderBy,
                                      String limit) {
        List<T> list = new ArrayList<T>();
        db = db == null ? getReadableDatabase() : db;
        // Null columns select every column; each one is mapped back to a field below.
        Cursor cursor = db.query(entityParser.getTableName(), null, whereClause,
                whereArgs, groupBy, having, orderBy, limit);

        // On an empty result isAfterLast is already true, so the loop does not run and an empty
        // list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try {
                // A new entity is built for each row; if that fails, the row is printed and left
                // out of the list, but the cursor still advances.
                T entity = clazz.newInstance();

                // get the all set then set value

                String[] dbFields = cursor.getColumnNames();
                for (String field : dbFields) {

                    // transform from db field to model field
                    String name = entityParser.getFieldName(field);
                    Field f = name == null ? null : ReflectUtils.findField(entity, name);
                    // A column is filled only when the parser maps it to a field the entity has;
                    // the value is written through that field name.
                    if (f != null) {

                        // getField converts the column to the field's declared type; a null
                        // result, from SQL NULL or an unsupported type, leaves the field
                        // unchanged.
                        Object o = getField(cursor, field, f.getType());
                        if (o != null) {
                            ReflectUtils.setField(entity, name, o);
                        }
                    }

                }
                list.add(entity);

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
        // The cursor is freed and a read-only database closed after the loop, also when the caller
        // passed db in.
        dbHelper.free(cursor);

        freeDB(db);

        return list;
    }

    /**
     * method query
     *
     * @return List<T>
     */
    public List<T> query(String whereClause, String... whereArgs) {
        return query(null, whereClause, whereArgs, null, null, null, 0, 0);
    }

    /**
     * Same paging rule as the overload that takes a database.
     */
    public List<T> query(String whereClause, String[] whereArgs, String groupBy,
                         String having, String orderBy, int page, int pageSize) {
        String limit = null;
        if (page > 0 && pageSize > 0) {
            limit = (page - 1) * pageSize + "," + pageSize;
        }
        return query(null, whereClause, whereArgs, groupBy, having, orderBy, limit);
    }

    /**
     * query
     *
     * @return List<T>
     */
    public List<T> query(String whereClause, String[] whereArgs,
                         String groupBy, String having, String orderBy, String limit) {
        return query(null, whereClause, whereArgs, groupBy, having, orderBy, limit);
    }

    /**
     * 根据主键的值获取实体值
     *
     * @param db
     * @param pkDatas
     * @return
     */
    public synchronized T queryById(SQLiteDatabase db, Serializable... pkDatas) {
        db = db == null ? getReadableDatabase() : db;

        // Keys are converted and ordered as in delete with key values.
        String[] pkValues = new String[pkDatas.length];
        for (int i = 0; i < pkDatas.length; i++) {
            pkValues[i] = stringValue(pkDatas[i]);
        }
        String where = buildPKWhere(null);
        Cursor cursor = db.query(entityParser.getTableName(), null, where,
                pkValues, null, null, null);
        T entity = null;
        // Only the first matching row is read; with no match, or if newInstance fails, null is
        // returned.
        if (cursor.moveToFirst()) {
            try {
                entity = clazz.newInstance();

                // get the all set then set value

                String[] dbFields = cursor.getColumnNames();
                for (String field : dbFields) {

                    // transform from db field to model field
                    String name = entityParser.getFieldName(field);
                    Field f = name == null ? null : ReflectUtils.findField(entity, name);
                    if (f != null) {

                        Object o = getField(cursor, field, f.getType());
                        if (o != null) {
                            ReflectUtils.setField(entity, name, o);
                        }
                    }

                }

            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        dbHelper.free(cursor);
        freeDB(db);

        return entity;
    }

    /**
     * 根据数据表主键的值查询一条数据
     *
     * @param pkDatas
     * @return
     */
    public T queryById(Serializable... pkDatas) {
        return queryById(null, pkDatas);
    }

    /**
     * set the value to values
     *
     * @param values
     * @param field
     * @throws IllegalAccessException
     */
    protected void setValue(ContentValues values, T t, Field field) throws IllegalAccessException {
        // A field the parser maps to no column is skipped with a warning, so it is absent from
        // inserts and updates.
        String columnName = entityParser.getColumnName(field.getName());
        if (TextUtils.isEmpty(columnName)) {
            DebugLog.warn(TAG, "set value of field " + field.getName() + " failed!");
            return;
        }

        // This local clazz is the field's type and hides the DAO's clazz field.
        Class<?> clazz = field.getType();
        field.setAccessible(true);
        // TODO : nullable & default
        if (Integer.class.equals(clazz) | int.class.equals(clazz)) {

            // A null boxed value is stored as NULL; a primitive field always supplies a value.
            values.put(columnName, (Integer) field.get(t));

        } else if (String.class.equals(clazz)) {

            values.put(columnName, (String) field.get(t));

        } else if (Boolean.class.equals(clazz) | boolean.class.equals(clazz)) {

            // Booleans are stored as 1 or 0, the form getField and stringValue expect; null as NULL.
            Boolean b = (Boolean) field.get(t);
            values.put(columnName, b == null ? null : b ? 1 : 0);

        } else if (Date.class.isAssignableFrom(clazz)) {

            Date date = (Date) field.get(t);
            // Dates are stored as epoch milliseconds, which getField passes back to the (long)
            // constructor; null as NULL.
            values.put(columnName, date == null ? null : date.getTime());

        } else if (Long.class.equals(clazz) | long.class.equals(clazz)) {

            values.put(columnName, (Long) field.get(t));

        } else if (Float.class.equals(clazz) | float.class.equals(clazz)) {

            values.put(columnName, (Float) field.get(t));

        } else if (Double.class.equals(clazz) | double.class.equals(clazz)) {

            values.put(columnName, (Double) field.get(t));

        } else if (Short.class.equals(clazz) | short.class.equals(clazz)) {

            values.put(columnName, (Short) field.get(t));

        } else if (byte[].class.equals(clazz) | Byte[].class.equals(clazz)) {

            values.put(columnName, (byte[]) field.get(t));

        } else {

            // Nothing is added for an unsupported type, so that column keeps its default on insert
            // and is left unchanged on update.
            DebugLog.warn(TAG, "Field " + field.getName() + " is a not support type.");

        }

    }

    /**
     * 支持的所有类型都拓展了toString(),所以直接使用String.valueOf即可
     *
     * @param o
     * @return
     */
    protected String stringValue(Object o) {
        // Values become strings in the form setValue stores them, so bound arguments compare
        // equal: new Date(1500) gives "1500", Boolean.TRUE gives "1", Long 42 gives "42", and null
        // stays null.
        if (o == null) {
            return null;
        }
        if (Date.class.isAssignableFrom(o.getClass())) {
            o = ((Date) o).getTime();
        } else if (Boolean.class.equals(o.getClass())) {
            o = (Boolean) o ? 1 : 0;
        }

        return String.valueOf(o);
    }

    /**
     * update the entity
     *
     * @param entity
     * @return boolean
     */
    public synchronized boolean update(SQLiteDatabase db, T entity) {
        ContentValues values = new ContentValues();

        List<Field> fields = entityParser.getFilterField(clazz);
        String[] pkValues = null;
        try {
            // If a key field holds null or cannot be read, pkValues is null, no row is touched and
            // false is returned.
            pkValues = getPKValues(entity);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        String where = buildPKWhere(null);
        // Key fields stay out of the SET list; they only pick the row through the where clause.
        for (Field f : fields) {
            if (f != null) {
                ReflectUtils.makeAccessible(f);
                try {
                    if (!entityParser.isPrimaryKey(f)) {
                        setValue(values, entity, f);
                    }
                    // TODO : 其他属性获取默认值

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        db = db == null ? getWritableDatabase() : db;
        int result = -1;
        if (pkValues != null) {
            result = db.update(entityParser.getTableName(), values, where, pkValues);
        }

        DebugLog.info(TAG, "update : " + entityParser.getTableName()
                + " result=" + result);
        // db.update returns the number of changed rows, so true means at least one row changed.
        return result > 0;
    }

    /**
     * update the entity
     *
     * @param entity
     * @return boolean
     */
    public boolean update(T entity) {
        return this.update(null, entity);
    }

    /**
     * Only an open read-only database is closed; a writable handle stays open.
     */
    protected synchronized void freeDB(SQLiteDatabase db) {
        if (db != null && db.isOpen()) {
            if (db.isReadOnly()) {
                db.close();
            }
        }
    }
}
