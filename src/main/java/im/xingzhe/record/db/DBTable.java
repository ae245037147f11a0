/*
 * Class annotation read by DBEntityParser: an empty tableName falls back to the simple class name,
 * and autoCreate decides whether the table is created.
 */
package im.xingzhe.record.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DBTable {
    /**
     * 指定表名称，默认使用简单类名作为表名
     * @return 表名
     */
    String tableName() default "";

    /**
     * 自动创建表
     * @return true，表示自动创建表
     */
    boolean autoCreate() default true;
}
