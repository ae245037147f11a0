/*
 * Stores places the app navigated to as Sugar ORM rows in history_nav_point. Coordinates are kept
 * as integers scaled by 1E6, so they can be matched exactly in a query. The MapObject constructor
 * turns a map object into a row stamped with the current time, and toMapObject turns a row back
 * into a map object. saveOrUpdate avoids a second row for a coordinate pair already stored: it
 * refreshes the existing row's time and name instead.
 */
package com.solvador.map.db.entity;

import com.solvador.map.util.MapHelper;
import com.ralvalor.lib.maps.bookmarks.data.MapObject;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.sql.Timestamp;
import java.util.List;

/**
 * 应用App的历史导航地点
 */
@Table(name = "history_nav_point")
public class HistoryNavigationPoint extends SugarRecord {

    private int lat;
    private int lng;
    private String name;
    /*地图地点类型*/
    private int poiType = 0;

    private Timestamp timestamp;

    public HistoryNavigationPoint() {
    }

    public HistoryNavigationPoint(MapObject object) {
        this.lat = toE6(object.getLat());
        this.lng = toE6(object.getLon());
        this.name = MapHelper.formatMapObjectName(object);
        this.poiType = object.getMapObjectType();

        timestamp = new Timestamp(System.currentTimeMillis());
    }

    public MapObject toMapObject() {
        // getLat and getLng rescale the stored integers, so digits past the sixth decimal of the
        // source object are lost. The fields passed as null are not stored by this class.
        return new MapObject(poiType, name, null, null, getLat(), getLng(), null);
    }

    /**
     * 保存或更新成员方法
     */
    public void saveOrUpdate() {
        // Matching uses the scaled integers, so two points are treated as the same when their
        // coordinates truncate to the same millionth of a degree.
        List<HistoryNavigationPoint> historyList = find(HistoryNavigationPoint.class, "lat=? and lng=?", String.valueOf(lat), String.valueOf(lng));
        if (historyList.isEmpty()) {
            this.save();
        } else {
            // 更新存储时间
            HistoryNavigationPoint point = historyList.get(0);
            point.setTimestamp(new Timestamp(System.currentTimeMillis()));
            // Only the time and name are copied onto the found row, so its poiType stays as first
            // saved.
            point.setName(this.name);

            point.save();
        }
    }

    // 将double扩大1E6倍以整型存储
    private int toE6(double val) {
        // The cast truncates toward zero, e.g. 116.3975679 gives 116397567 and -33.8688197 gives
        // -33868819.
        return (int) (val * 1E6);
    }

    public double getLat() {
        return lat * 1E-6;
    }

    public void setLat(int lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng * 1E-6;
    }

    public void setLng(int lng) {
        this.lng = lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoiType() {
        return poiType;
    }

    public void setPoiType(int poiType) {
        this.poiType = poiType;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }
}
