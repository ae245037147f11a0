package com.solvador.map.db.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.util.List;

/**
 * A city and its country, in the local name and in the English name the map search knows.
 * Filled from assets/city_index.sql (DBHelper.importCityIndex) in the order country_name, country,
 * city_name, city.
 */
@Table(name = "city_index")
public class CityIndex extends SugarRecord {

    // Local name and English name of the country
    private String countryName;
    private String country;
    // Local name and English name of the city
    private String cityName;
    private String city;

    /**
     * Cities whose local or English name contains the key.
     */
    public static List<CityIndex> queryByKey(String key) {
        String sql = "select * from city_index where city_name like ? or city like ?";
        return findWithQuery(CityIndex.class, sql, "%" + key + "%", "%" + key + "%");
    }

    /**
     * The English city name, searched again in the map names.
     */
    public String getCity() {
        return city;
    }
}
