/*
 * Turns an entity class into a SQLite table description by reflection over the non-static,
 * non-final fields the class itself declares. The constructor calls parseEntity. For a DBTable
 * class with autoCreate, it sorts the fields, builds each column definition, adds the primary-key
 * and composite unique clauses, and executes CREATE TABLE IF NOT EXISTS. Without autoCreate it
 * only records names and primary keys. Both paths fill the field/column maps and primaryKeyColumns
 * that later lookups use, while a class without DBTable leaves the table name null and every map
 * empty.
 */
package im.xingzhe.record.db;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBEntityParser<T> {

    private static final String logTag = DBEntityParser.class.getSimpleName();

    /**
     * Field name to column name and back; filled as a side effect of columnDefinition or
     * parsePrimaryKey and never cleared.
     */
    private Map<String, String> fieldToColumn;
    private Map<String, String> columnToField;
    /**
     * Composite unique groups keyed by uniqueKeyIndex; stays null until a field joins a group, and
     * null produces no UNIQUE clause.
     */
    private Map<Integer, List<String>> uniqueKeyGroups;
    /**
     * Primary key column names in the order fields were processed, which after sortByPrimaryKey is
     * ascending pkOrder.
     */
    private List<String> primaryKeyColumns;
    private String tableName;
    private Class<T> entityClass;
    /**
     * Set once any autoIncrement column declares PRIMARY KEY inline; createTable then leaves out
     * the table-level PRIMARY KEY clause.
     */
    private boolean inlinePrimaryKey;

    public DBEntityParser(SQLiteDatabase db, Class<T> clazz) {
        this.entityClass = clazz;
        this.primaryKeyColumns = new ArrayList<>();
        this.fieldToColumn = new HashMap<>();
        this.columnToField = new HashMap<>();
        this.parseEntity(db, clazz);
    }

    private String sqlType(Class<?> fieldType) throws IllegalArgumentException {
        String sqlType = null;
        // boolean and Date map to INTEGER. Date uses isAssignableFrom, so its subclasses match
        // too, while the other types must match exactly; e.g. long gives INTEGER, double gives
        // REAL and byte[] throws.
        if (matchesAny(fieldType, Integer.class, int.class, Boolean.class, boolean.class, Long.class, long.class, Short.class, short.class) || Date.class.isAssignableFrom(fieldType)) {
            sqlType = "INTEGER";
        } else if (matchesAny(fieldType, String.class)) {
            sqlType = "TEXT";
        } else if (matchesAny(fieldType, Float.class, float.class, Double.class, double.class)) {
            sqlType = "REAL";
        } else {
            throw new IllegalArgumentException("Column type[" + fieldType + "] is unsupported !");
        }
        return sqlType;
    }

    private String columnDefinition(Field field) {
        StringBuilder sqlDef;
        // An unannotated field becomes a bare column named after the field, with only a derived
        // type, no backquotes and no constraints.
        if (!field.isAnnotationPresent(DBColumn.class)) {
            String columnName = field.getName();
            fieldToColumn.put(field.getName(), columnName);
            columnToField.put(columnName, field.getName());
            sqlDef = new StringBuilder(field.getName() + " " + sqlType(field.getType()));
        } else {
            // 如果包含注解
            DBColumn dbAnnotation = field.getAnnotation(DBColumn.class);
            // 自定义的名称
            String columnName = dbAnnotation.columnName();
            if (TextUtils.isEmpty(columnName)) {
                columnName = field.getName();
            }
            fieldToColumn.put(field.getName(), columnName);
            columnToField.put(columnName, field.getName());

            sqlDef = new StringBuilder("`" + columnName + "`");
            // 自定义的sqlType
            String sqlType = dbAnnotation.columnType();
            if (TextUtils.isEmpty(sqlType)) {
                sqlType = sqlType(field.getType());
            }
            sqlDef.append(" ").append(sqlType);

            String defaultValue = dbAnnotation.defaultValue();
            if (!TextUtils.isEmpty(defaultValue)) {
                // The default is always written as a quoted literal, so a defaultValue of 0
                // becomes DEFAULT '0'.
                sqlDef.append(" DEFAULT '").append(defaultValue).append("'");
            }
            // 判断非空
            if (dbAnnotation.notNull()) {
                sqlDef.append(" NOT NULL");
            }
            // 判断主键
            if (dbAnnotation.primaryKey()) {
                // Only collected here; primaryKeyClause writes the key later unless an inline key
                // has taken its place.
                primaryKeyColumns.add(columnName);
            }
            // 自定增长字段: SQLite takes AUTOINCREMENT only on an inline INTEGER PRIMARY KEY
            if (dbAnnotation.autoIncrement()) {
                sqlDef.append(" PRIMARY KEY AUTOINCREMENT");
                inlinePrimaryKey = true;
            }
            // 判断唯一键
            if (dbAnnotation.uniqueKey()) {
                int groupIndex = dbAnnotation.uniqueKeyIndex();
                // A negative index (default -1) makes this column unique on its own, while an
                // index of 0 or more adds it to that group; e.g. fields a and b with index 0 give
                // UNIQUE (a,b).
                if (groupIndex < 0) {
                    sqlDef.append(" UNIQUE");
                } else {
                    if (this.uniqueKeyGroups == null) {
                        this.uniqueKeyGroups = new HashMap<>();
                    }
                    List<String> uniqueKeyGroup = this.uniqueKeyGroups.get(groupIndex);
                    if (uniqueKeyGroup == null) {
                        uniqueKeyGroup = new ArrayList<>();
                        this.uniqueKeyGroups.put(groupIndex, uniqueKeyGroup);
                    }
                    uniqueKeyGroup.add(columnName);
                }
            }
        }
        return sqlDef.toString();
    }

    /**
     * Joins the collected columns: for example [id, ts] gives PRIMARY KEY(id,ts, and removing the
     * trailing comma leaves PRIMARY KEY(id,ts). An entity with no primary key and no autoIncrement
     * column fails here with IllegalArgumentException.
     */
    private String primaryKeyClause(List<String> primaryKeyColumns) throws IllegalArgumentException {
        if (primaryKeyColumns == null || primaryKeyColumns.isEmpty()) {
            throw new IllegalArgumentException("No primary key found at table class " + this.entityClass.getName() + ".");
        } else {
            StringBuilder sb = new StringBuilder("PRIMARY KEY(");
            for (String column : primaryKeyColumns) {
                sb.append(column).append(",");
            }

            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Each group adds ", UNIQUE (cols)," and the final comma is removed, so {0:[a,b],1:[c]} gives
     * ", UNIQUE (a,b), UNIQUE (c)". The leading comma depends on this text being appended straight
     * after the key clause or the last column, and groups come out in HashMap iteration order.
     */
    private String uniqueKeyClause(Map<Integer, List<String>> uniqueKeyGroups) {
        if (uniqueKeyGroups == null || uniqueKeyGroups.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (List<String> keys : uniqueKeyGroups.values()) {
                sb.append(", UNIQUE (");
                for (String key : keys) {
                    sb.append(key).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                sb.append("),");
            }
            sb.deleteCharAt(sb.length() - 1);
            return sb.toString();
        }
    }

    /**
     * Compares with equals, so for Class arguments this is an exact type match; a null vararg
     * array matches nothing.
     */
    private boolean matchesAny(Object object, Object... others) {
        if (others == null) {
            return false;
        }
        for (Object other : others) {
            if (object.equals(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts annotated fields before plain ones, and among annotated fields puts primary keys first
     * in ascending pkOrder; e.g. pkOrder 2 against 1 gives 1, so the order-1 key comes first. Two
     * primary keys with the same pkOrder throw IllegalStateException while sorting.
     */
    private void sortByPrimaryKey(List<Field> fields) throws IllegalStateException {
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field lhs, Field rhs) {
                int result = 0;
                if (!lhs.isAnnotationPresent(DBColumn.class)) {
                    result = rhs.isAnnotationPresent(DBColumn.class) ? 1 : 0;
                } else if (!rhs.isAnnotationPresent(DBColumn.class)) {
                    result = -1;
                } else {
                    DBColumn lhsAnnotation = lhs.getAnnotation(DBColumn.class);
                    DBColumn rhsAnnotation = rhs.getAnnotation(DBColumn.class);
                    if (lhsAnnotation.primaryKey() && rhsAnnotation.primaryKey()) {
                        int lhsOrder = lhsAnnotation.pkOrder();
                        int rhsOrder = rhsAnnotation.pkOrder();
                        if (lhsOrder == rhsOrder) {
                            throw new IllegalStateException("Multiple primary keys use the same order! have you set the order of these different keys?");
                        }
                        result = lhsOrder - rhsOrder;
                    } else {
                        if (lhsAnnotation.primaryKey()) {
                            result = -1;
                        } else if (rhsAnnotation.primaryKey()) {
                            result = 1;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Builds the statement in a fixed order: the sorted columns, then either the primary key
     * clause or, for an inline key, removal of the last comma, then the unique groups. For
     * example, an annotated Long primary key id plus a plain String name gives CREATE TABLE IF NOT
     * EXISTS `T` (`id` INTEGER,name TEXT,PRIMARY KEY(id));. Sorting must come first because
     * columnDefinition appends primary keys in iteration order.
     */
    public void createTable(SQLiteDatabase db, Class<T> clazz, String tableName) throws IllegalStateException, IllegalArgumentException {


        List<Field> fields = getFilterField(clazz);

        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `");
        sql.append(tableName).append("` (");

        sortByPrimaryKey(fields);

        for (Field field : fields) {
            if (!field.isAnnotationPresent(DBIgnore.class)) {
                // Each column ends with a comma, and the primary key clause that follows uses up
                // the last one; with the key declared inline the last comma is dropped instead.
                sql.append(columnDefinition(field)).append(",");
            }
        }

        if (inlinePrimaryKey) {
            sql.deleteCharAt(sql.length() - 1);
        } else {
            sql.append(primaryKeyClause(primaryKeyColumns));
        }

        sql.append(uniqueKeyClause(uniqueKeyGroups));

        sql.append(");");
        Log.d(logTag, "create table: \n" + sql.toString());

        db.execSQL(sql.toString());
    }

    /**
     * Both lookups return null for names that were not seen during parsing.
     */
    public String getColumnName(String fieldName) {
        return fieldToColumn.get(fieldName);
    }

    public String getFieldName(String columnName) {
        return this.columnToField.get(columnName);
    }

    /**
     * getDeclaredFields gives only the fields of this class itself, not inherited ones; static,
     * final and DBIgnore fields are dropped.
     */
    public List<Field> getFilterField(Class<T> clazz) {
        Field[] fields = clazz.getDeclaredFields();
        List<Field> filterField = new ArrayList<>();

        for (Field field : fields) {

            if (field.isAnnotationPresent(DBIgnore.class)
                    || Modifier.isStatic(field.getModifiers())
                    || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            filterField.add(field);
        }
        return filterField;
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<String> getPrimaryKeys() {
        return primaryKeyColumns;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Reads the annotation directly, whatever parsing recorded.
     */
    public boolean isPrimaryKey(Field field) {
        return field.isAnnotationPresent(DBColumn.class)
                && field.getAnnotation(DBColumn.class).primaryKey();
    }

    /**
     * Runs from the constructor, so an autoCreate entity executes its CREATE TABLE as soon as the
     * parser is built.
     */
    public void parseEntity(SQLiteDatabase db, Class<T> clazz) {
        if (clazz.isAnnotationPresent(DBTable.class)) {
            DBTable dbAnnotation = clazz.getAnnotation(DBTable.class);
            tableName = dbAnnotation.tableName();
            if (TextUtils.isEmpty(tableName)) {
                tableName = clazz.getSimpleName();
            }
            if (dbAnnotation.autoCreate()) {
                createTable(db, clazz, tableName);
            } else {
                parsePrimaryKey(clazz);
            }
        }
    }

    /**
     * Applies the same naming rules as columnDefinition but builds no SQL, so lookups still work
     * when the table is not auto-created.
     */
    protected void parsePrimaryKey(Class<T> clazz) {
        for (Field field : getFilterField(clazz)) {
            if (field.isAnnotationPresent(DBColumn.class)) {
                DBColumn column = field.getAnnotation(DBColumn.class);
                String columnName = column.columnName();
                if (TextUtils.isEmpty(columnName)) {
                    columnName = field.getName();
                }
                fieldToColumn.put(field.getName(), columnName);
                columnToField.put(columnName, field.getName());
                if (column.primaryKey()) {
                    primaryKeyColumns.add(columnName);
                }
            } else {
                fieldToColumn.put(field.getName(), field.getName());
                columnToField.put(field.getName(), field.getName());
            }
        }
    }

}
