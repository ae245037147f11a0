/*
 * Sugar ORM record for a logged-in user, holding a mobile number, an expire value, a profile
 * number and a token. It is built either from a server JSON response or empty for the ORM. The
 * JSON constructor also builds a WeiXinUser from the nested "thirdUser" object, but only when that
 * object exists and has a profileNo. Lookups go by row id or by the profile_no column, and
 * deleteUserByProfileNo removes at most one row per call.
 */
package com.solvador.map.db.entity;

import com.solvador.map.util.JsonUtil;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "user")
public class User extends SugarRecord implements Serializable {




    private String mobile;
    private long expire;
    private String profileNo;
    private String token;
    /**
     * Stays null unless the JSON constructor found a usable thirdUser object.
     */
    private WeiXinUser thirdUser = null;


    public User(JSONObject response) throws JSONException {
        this.setExpire(JsonUtil.getLongValue("expire",response));
        this.setMobile(JsonUtil.getStringValue("mobile",response));
        this.setProfileNo(JsonUtil.getStringValue("profileNo",response));
        this.setToken(JsonUtil.getStringValue("token",response));
        JSONObject jsonObjectThirdUser =  JsonUtil.getObjectValue("thirdUser",response);
        // A thirdUser object whose profileNo comes back null from getStringValue is ignored,
        // leaving thirdUser null.
        if (jsonObjectThirdUser!=null&&JsonUtil.getStringValue("profileNo",jsonObjectThirdUser)!=null)
            this.setThirdUser(new WeiXinUser(jsonObjectThirdUser));
    }

    public User(){

    }

    @Override
    public Long getId() {
        return super.getId();
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getExpire() {
        return expire;
    }

    public String getProfileNo() {
        return profileNo;
    }

    public String getToken() {
        return token;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public void setProfileNo(String profileNo) {
        this.profileNo = profileNo;
    }

    public void setToken(String token) {
        this.token = token;
    }


    public WeiXinUser getThirdUser() {
        return thirdUser;
    }

    public void setThirdUser(WeiXinUser thirdUser) {
        this.thirdUser = thirdUser;
    }

    public static User getUserByUid(long id) {
        return findById(User.class, id);
    }

    public static User getUserByProfileNo(String profileNo) {
        List<User> users = find(User.class, "profile_no = ?", profileNo);
        // Returns the first row with that profile number, or null when there is none.
        return users.size() > 0 ? users.get(0) : null;
    }

    public static List<User> getAllUser() {
        return listAll(User.class);
    }


    public static boolean deleteUserByProfileNo(String profileNo) {
        boolean result = false;
        // findWithQuery is SugarRecord's static method, so calling it through MyCollectionObject
        // still maps the result to User rows from the user table.
        List<User> users = MyCollectionObject.findWithQuery(User.class, "Select * from user where profile_no = ? ", profileNo);
        if(users.size()>0){
            // Only the first matching row is deleted; true tells the caller that a row existed.
            users.get(0).delete();
            result = true;
        }

        return result;
    }




}
