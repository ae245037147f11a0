/*
 * Field annotation kept at runtime so DBEntityParser can read it by reflection; it sets one
 * column's name, SQL type, default, constraints and place in composite primary or unique keys.
 */
package im.xingzhe.record.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBColumn {
    /**
     * The empty string marks an attribute as unset, and the parser then falls back to the field
     * name or to the type derived from the Java type.
     */
    String NONE = "";
    int UK_DEFAULT = -1;
    /**
     * 字段名称，默认使用成员变量名为字段名称。
     * @return 字段名称
     */
    String columnName() default NONE;

    /**
     * 数据库字段类型，默认根据java类型自动转换。
     */
    String columnType() default NONE;

    /**
     * 指定字段默认值
     */
    String defaultValue() default NONE;

    /**
     * 字段不为空标记
     */
    boolean notNull() default false;

    /**
     * 指定该字段的值是否唯一。
     */
    boolean uniqueKey() default false;

    /**
     * 指定该字段为主键。
     * 多个字段为联合主键时，需用 pkOrder() 指定不同的顺序，顺序相同会引起异常。
     *
     * @return true 表示该字段为主键
     */
    boolean primaryKey() default false;

    /**
     * 主键顺序，当设置不同的关联主键时，用来确定主键的顺序。
     *
     * @return 主键顺序
     */
    int pkOrder() default 0;

    /**
     * 是否是自动增长字段。
     */
    boolean autoIncrement() default false;

    /**
     * 指定字段联合唯一键组，需同时设置 uniqueKey(true)。
     * @return 小于0表示该字段单独唯一，大于等于0表示所属联合唯一键组的index。
     */
    int uniqueKeyIndex() default -1;
}
