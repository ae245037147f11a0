/*
 * Sugar ORM record for the category_map table, pairing an int category id with a text value. It
 * also offers a substring search over that value.
 */
package com.solvador.map.db.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.List;

/**
 * 地点类别
 */
@Table(name = "category_map")
public class CategoryMap extends SugarRecord {

    private int categoryId;
    private String categoryValue;

    public static List<CategoryMap> queryByValue(String value) {
        String sql = "select * from category_map where category_value like ?";
        // The search text is passed as a bound argument wrapped in % on both sides, so LIKE
        // matches it anywhere in category_value; for example "ban" matches "bank".
        return findWithQuery(CategoryMap.class, sql, "%" + value + "%");
    }

    // getter & setter
    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryValue() {
        return categoryValue;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCategoryValue(String categoryValue) {
        this.categoryValue = categoryValue;
    }
}
