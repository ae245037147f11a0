/*
 * Sugar ORM record for map_region, one row per country with a unique countryId, an int top-area id
 * and the top-area name in two languages. The two static arrays list ten top areas in the same
 * order, so one index gives a matching pair of names. Nothing in this class ties topAreaId to that
 * index.
 */
package com.solvador.map.db.entity;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.dsl.Unique;

/**
 * Table[name: map_region]
 */
@Table(name = "map_region")
public class MapRegion extends SugarRecord {
    public static final String[] TopArea = {"Asia","Europe","North America","Central America","South America","Australia and Oceania","Africa","Middle East","Islands","Antarctica"};
    public static final String[] TopArea_ZH = {"亚洲","欧洲","北美洲","中美洲","南美洲","澳洲/大洋洲","非洲","中东","岛屿","南极洲"};

    private String topArea;
    private String topArea_ZH;
    private int topAreaId;
    @Unique
    private String countryId;
    //CountryName
    private String countryName;

    public int getTopAreaId() {
        return topAreaId;
    }

    public void setTopAreaId(int topAreaId) {
        this.topAreaId = topAreaId;
    }

    public String getTopArea() {
        return topArea;
    }

    public void setTopArea(String topArea) {
        this.topArea = topArea;
    }

    public String getTopArea_ZH() {
        return topArea_ZH;
    }

    public void setTopArea_ZH(String topArea_ZH) {
        this.topArea_ZH = topArea_ZH;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public String toString() {
        // The fields are joined by commas in the same order as the insert column list.
        return topAreaId + "," + topArea + "," + topArea_ZH + "," + countryId + "," + countryName;
    }

    public String toInsertSql() {
        // Every value, the numeric id included, is wrapped in double quotes. The column list is
        // the same one DBHelper.importRegion uses, so this yields the statement that method builds
        // for a line holding these five quoted values.
        return "insert into map_region(top_area_id,top_area,top_areazh,country_id, country_name) values(" +
                "\"" + topAreaId + "\",\"" + topArea + "\",\"" + topArea_ZH + "\",\"" + countryId + "\",\"" + countryName + "\"" + ");";
    }
}
