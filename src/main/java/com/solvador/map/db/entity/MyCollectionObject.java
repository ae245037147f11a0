/*
 * Sugar ORM record for saved (collected) places in the MyCollectionObject table, which queries
 * select by profile number and by latitude/longitude strings. Rows come either from the JSON
 * constructor, which marks them as already synchronised and records a server id, or from setters
 * followed by saveCollection. The static finders then select rows by profile, synchronisation
 * flag, coordinates, title or id. Coordinates are stored and compared as text, so a lookup matches
 * only the exact string that was saved. Some list finders return null on no match and others an
 * empty list, so each caller must check which one it uses.
 */
package com.solvador.map.db.entity;

import com.solvador.map.App;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "MyCollectionObject")
public class MyCollectionObject extends SugarRecord implements Serializable {

    private String title;
    private String latitude;
    private String longitude;

    /**
     * Holds one of the CATEGORY_ constants 0 to 9; the setter does not check the range.
     */
    private int categoryType = CATEGORY_DEFAULT;

    /**
     * Id taken from the JSON "id" key; it is separate from the local row id that getId returns.
     */
    private long serverId;
    /**
     * Owner's profile number, read by most finders through the profile_no column.
     */
    private String profileNo;

    /**
     * Holds ALREADY_SYNCHRONIZATION or NOT_SYNCHRONIZATION. It must be set before
     * isSynchronization() is called, since that method calls equals on it.
     */
    private String isSynchronization;


    /**
     * Stored as the text "1" or "0", which is what the is_synchronization filters compare against.
     */
    public static final String ALREADY_SYNCHRONIZATION = "1";

    public static final String NOT_SYNCHRONIZATION = "0";


    public static final int CATEGORY_DEFAULT = 0;
    public static final int CATEGORY_FOOD = 1;
    public static final int CATEGORY_SCENIC_SPOT = 2;
    public static final int CATEGORY_SHOPPING = 3;
    public static final int CATEGORY_HOTEL = 4;
    public static final int CATEGORY_BANK = 5;
    public static final int CATEGORY_HOSPITAL = 6;
    public static final int CATEGORY_PARK = 7;
    public static final int CATEGORY_GAS_STATION = 8;
    public static final int CATEGORY_OTHER = 9;

    /**
     * 从json中解析成对象
     * @throws JSONException
     */
    public MyCollectionObject(JSONObject node) throws JSONException {
        this.setTitle(JsonUtil.getStringValue("name", node));
        // The doubles are turned into strings by DensityUtil.doubleToString, so later exact-match
        // lookups depend on that formatting.
        this.setLatitude(DensityUtil.doubleToString(JsonUtil.getDoubleValue("latitude",node)));
        this.setLongitude(DensityUtil.doubleToString(JsonUtil.getDoubleValue("longitude",node)));
        this.setCategoryType(JsonUtil.getIntegerValue("type",node));
        this.setServerId(JsonUtil.getLongValue("id",node));
        // Objects built from server JSON count as synchronised.
        this.setSynchronization(ALREADY_SYNCHRONIZATION);
        this.setProfileNo(JsonUtil.getStringValue("profileNo",node));
    }

    public boolean isSynchronization() {
        return isSynchronization.equals(ALREADY_SYNCHRONIZATION);
    }

    public void setSynchronization(String synchronization) {
        isSynchronization = synchronization;
    }

    public String getProfileNo() {
        return profileNo;
    }

    public void setProfileNo(String profileNo) {
        this.profileNo = profileNo;
    }

    public int getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(int categoryType) {
        this.categoryType = categoryType;
    }

    public void setSubtitle(String subtitle) {
        this.Subtitle = subtitle;
    }

    public String getSubtitle() {
        return Subtitle;
    }

    private String Subtitle;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    @Override
    public Long getId() {
        return super.getId();
    }

    public MyCollectionObject() {

    }

    /**
     * 保存收藏地点
     * @param collectionObject 收藏对象
     */
    public static void saveCollection(MyCollectionObject collectionObject) {

        // save inserts a new row when the object has no row id yet, and updates the existing row
        // otherwise.
        collectionObject.save();
    }

    public static MyCollectionObject getById(long id) {
        return SugarRecord.findById(MyCollectionObject.class, id);
    }

    /**
     * 获取所有收藏
     */
    public static List<MyCollectionObject> getAllCollection() {
        List<MyCollectionObject> myCollectionObjectList = listAll(MyCollectionObject.class);
        // An empty result is turned into null, so callers see null rather than an empty list.
        if (myCollectionObjectList.size() <= 0) {
            myCollectionObjectList = null;
        }
        return myCollectionObjectList;

    }

    public static List<MyCollectionObject> getCollectionsByProfileNoOrderDesc(String profileNo){

        // Higher row ids come first because of order by id desc.
        return MyCollectionObject.findWithQuery(MyCollectionObject.class
                , "Select * from MyCollectionObject where profile_no = ? order by id desc",profileNo);
    }

    public static List<Long> getCollectionIdByProfileNoOrderDesc(String profileNo){

        // Runs the same query as getCollectionsByProfileNoOrderDesc.
        List<MyCollectionObject> myCollectionObjectList = MyCollectionObject.findWithQuery(MyCollectionObject.class
                , "Select * from MyCollectionObject where profile_no = ? order by id desc",profileNo);


        List<Long> collectionIds=new ArrayList<Long>();

        // Only the row ids are kept, in the same descending order. No match gives an empty list,
        // not null.
        for (int i=0;i<myCollectionObjectList.size();i++){
            collectionIds.add(myCollectionObjectList.get(i).getId());
        }

        return collectionIds;
    }

    public static List<MyCollectionObject> getCollectionsByProfileNumNoOrder(String profileNo){

        // Same filter with no ordering, so the rows come in whatever order the database returns.
        return MyCollectionObject.findWithQuery(MyCollectionObject.class
                , "Select * from MyCollectionObject where profile_no = ? ",profileNo);
    }





    /**
     * 获取所有未上传的收藏
     */
    public static List<MyCollectionObject> getUnUploadCollection(String profileNo) {
        // Filters on "0". A row whose flag column is null matches neither this query nor
        // getAlreadyUploadCollection's.
        List<MyCollectionObject> collectionObjectList = find(MyCollectionObject.class, "profile_no = ? and is_synchronization = ?  ", profileNo,NOT_SYNCHRONIZATION);

        if (collectionObjectList.size() <= 0) {
            collectionObjectList = null;
        }
        return collectionObjectList;
    }

    /**
     * 获取所有已经上传的收藏
     */
    public static List<MyCollectionObject> getAlreadyUploadCollection(String profileNo) {

        List<MyCollectionObject> collectionObjectList = find(MyCollectionObject.class, "profile_no = ? and is_synchronization = ?  ", profileNo,ALREADY_SYNCHRONIZATION);

        if (collectionObjectList.size() <= 0) {
            collectionObjectList = null;
        }
        return collectionObjectList;
    }

    /**
     * 查找某地点是否已经收藏
     *
     * @param latitude  纬度
     * @param longitude 经度
     */
    public static boolean selectCollection(String latitude, String longitude) {


        boolean result = false;

        // With no logged-in user this returns false without querying. Otherwise the result starts
        // as true and is reset to false when nothing matches.
        if(App.get().isLogin()) {
            result = true;
            String profileNo = App.get().getLoginUser().getProfileNo();
            // Unlike selectCollectionByLat and deleteCollection, this lookup is limited to the
            // current user's profile.
            List<MyCollectionObject> collectionObjects = find(MyCollectionObject.class, "latitude = ? and longitude = ? and profile_no = ?", latitude, longitude,profileNo);
            if (collectionObjects.size() <= 0) {
                result = false;
            }
        }

        return result;

    }

    public static MyCollectionObject selectCollectionByLat(String latitude, String longitude) {


        // Matches across all profiles and returns the first row found, or null.
        List<MyCollectionObject> collectionObjects = find(MyCollectionObject.class, "latitude = ? and longitude = ? ", latitude, longitude);

        return collectionObjects.size() > 0 ? collectionObjects.get(0) : null;

    }


    public static boolean deleteCollectionByProfileNo(String profileNo) {
        boolean result = true;

        // Only rows flagged as synchronised are deleted; unsynchronised rows of the profile stay.
        // When none exist, a message is shown through App and false is returned.
        List<MyCollectionObject> collectionObjectList = find(MyCollectionObject.class, "profile_no = ? and is_synchronization = ?  ", profileNo,ALREADY_SYNCHRONIZATION);
        if (collectionObjectList.size() > 0) {
            for (MyCollectionObject object:collectionObjectList) {
                object.delete();
            }
        }else{
            App.get().showMessage("没有要删除的数据");
            result = false;
        }

        return result;
    }



    public static boolean deleteCollection(String latitude, String longitude) {
        boolean result = false;
        // Matches across all profiles and deletes only the first matching row, so other rows at
        // the same coordinates remain.
        List<MyCollectionObject> collectionObjects = findWithQuery(MyCollectionObject.class, "Select * from MyCollectionObject where latitude = ? and longitude = ?", latitude, longitude);
        if (collectionObjects.size() > 0) {
            collectionObjects.get(0).delete();
            result = true;
        }

        return result;
    }

    public static void deleteCollection(long id){
        findById(MyCollectionObject.class, id).delete();
    }

    public static void deleteAll() {
        // Resolves to SugarRecord's deleteAll(Class), which removes every row of every profile.
        deleteAll(MyCollectionObject.class);

    }

    public static MyCollectionObject findWithName(String name) {

        List<MyCollectionObject> collectionObjectList = new ArrayList<MyCollectionObject>();
        // Exact title match; the first row is returned, or null when there is none.
        collectionObjectList = find(MyCollectionObject.class, "title = ? ", name);


        return collectionObjectList.size()>0?collectionObjectList.get(0):null;
    }

}
