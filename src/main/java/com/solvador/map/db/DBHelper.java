/*
 * Fills Sugar ORM tables from files bundled as app assets, and exposes the library's SugarDb. Each
 * import method opens one asset and reads it line by line, wrapping each line into a fixed INSERT
 * statement for its table. So every line must already be a comma-separated list of SQL literals
 * that matches that column list. All inserts of one import run inside a single
 * SugarTransactionHelper transaction. getSugarDb invokes a non-public getter on the instance
 * returned by SugarContext.getSugarContext().
 */
package com.solvador.map.db;

import android.content.Context;

import com.orm.SugarContext;
import com.orm.SugarDb;
import com.orm.SugarRecord;
import com.orm.SugarTransactionHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DBHelper {

    // SugarContext.getSugarDb is not public, so it is reached via reflection
    public static SugarDb getSugarDb(){
        try {
            // getDeclaredMethod finds the method whatever its access level, and
            // setAccessible(true) is what lets invoke call it.
            Method getSugarDbMethod = SugarContext.class.getDeclaredMethod("getSugarDb");
            getSugarDbMethod.setAccessible(true);
            return (SugarDb) getSugarDbMethod.invoke(SugarContext.getSugarContext());

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Any of the three reflection failures is printed and ends here, so the caller gets null
        // instead of an exception.
        return null;
    }


    public static void importRegion(final Context context) {
        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback(){
            @Override
            public void manipulateInTransaction() {
                try {
                    InputStream inputStream = context.getAssets().open("region.sql");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String sql = null;
                    // Each line is pasted between values( and ); unchanged. For example, a line
                    // reading a,b,c,d,e becomes "insert into map_region(...) values(a,b,c,d,e);",
                    // so the line must supply exactly five literals in column order.
                    while((sql = reader.readLine()) != null) {
                        SugarRecord.executeQuery("insert into map_region(top_area_id,top_area,top_areazh,country_id, country_name) values(" + sql + ");");
                    }

                    // The stream is closed only after the loop finishes. An IOException while
                    // opening or reading is printed, and the transaction callback still returns
                    // normally.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public static void importCityIndex(final Context context) {
        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                try {
                    InputStream inputStream = context.getAssets().open("city_index.sql");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String sql;
                    while((sql = reader.readLine()) != null) {
                        // Each line of city_index.sql must hold four literals, in the order
                        // country_name, country, city_name, city.
                        SugarRecord.executeQuery("insert into city_index(country_name,country,city_name,city) values(" + sql + ");");
                    }

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void importCategoryMap(final Context context) {
        SugarTransactionHelper.doInTransaction(new SugarTransactionHelper.Callback() {
            @Override
            public void manipulateInTransaction() {
                try {
                    InputStream inputStream = context.getAssets().open("category_map.sql");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    String sql = null;
                    while ((sql = reader.readLine()) != null) {
                        // Each line of category_map.sql must hold two literals, e.g. 3,'x' becomes
                        // values(3,'x');.
                        SugarRecord.executeQuery("insert into category_map(category_id,category_value) values(" + sql + ");");
                    }

                    inputStream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
