/*
 * Sugar ORM record in the weiXinUser table, holding a third-party account linked to a profile
 * number: a head image URL, a nickname, an open id and a union id. It can be filled from a JSON
 * object whose keys are named like its fields, from all five values at once, or left empty for the
 * ORM. findWeiXinUserByProfileNo returns the first row for a profile or null, and saveWeiXinUser
 * stores a given instance.
 */
package com.solvador.map.db.entity;

import com.solvador.map.util.JsonUtil;
import com.orm.SugarRecord;
import com.orm.dsl.Table;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "weiXinUser")
public class WeiXinUser extends SugarRecord implements Serializable {

    private String profileNo;
    private String weixinHeadUrl;
    private String weixinNickName;
    private String weixinOpenID;
    private String weixinUnionID;

    public WeiXinUser(JSONObject jsonObject) throws JSONException {
        // Each key is read with JsonUtil.getStringValue, the same reader User uses. User calls
        // this constructor only after checking that profileNo is not null.
        this.setProfileNo(JsonUtil.getStringValue("profileNo",jsonObject));
        this.setWeixinHeadUrl(JsonUtil.getStringValue("weixinHeadUrl",jsonObject));
        this.setWeixinNickName(JsonUtil.getStringValue("weixinNickName",jsonObject));
        this.setWeixinOpenID(JsonUtil.getStringValue("weixinOpenID",jsonObject));
        this.setWeixinUnionID(JsonUtil.getStringValue("weixinUnionID",jsonObject));
    }

    public WeiXinUser(String profileNo, String weixinHeadUrl, String weixinNickName, String weixinOpenID, String weixinUnionID) {
        // The fields are assigned directly, without the setters, and nothing is saved until save
        // is called.
        this.profileNo = profileNo;
        this.weixinHeadUrl = weixinHeadUrl;
        this.weixinNickName = weixinNickName;
        this.weixinOpenID = weixinOpenID;
        this.weixinUnionID = weixinUnionID;
    }

    public WeiXinUser() {
    }


    public String getProfileNo() {
        return profileNo;
    }

    public String getWeixinHeadUrl() {
        return weixinHeadUrl;
    }

    public String getWeixinNickName() {
        return weixinNickName;
    }

    public String getWeixinOpenID() {
        return weixinOpenID;
    }

    public String getWeixinUnionID() {
        return weixinUnionID;
    }

    public void setProfileNo(String profileNo) {
        this.profileNo = profileNo;
    }

    public void setWeixinHeadUrl(String weixinHeadUrl) {
        this.weixinHeadUrl = weixinHeadUrl;
    }

    public void setWeixinNickName(String weixinNickName) {
        this.weixinNickName = weixinNickName;
    }

    public void setWeixinOpenID(String weixinOpenID) {
        this.weixinOpenID = weixinOpenID;
    }

    public void setWeixinUnionID(String weixinUnionID) {
        this.weixinUnionID = weixinUnionID;
    }

    public static WeiXinUser findWeiXinUserByProfileNo(String profileNo){

        // profileNo carries no @Unique here, so several rows may share a profile number; only the
        // first one found is returned.
        List<WeiXinUser> weiXinUserList = WeiXinUser.find(WeiXinUser.class, "profile_no = ?" , profileNo);



        return weiXinUserList.size()>0?weiXinUserList.get(0):null;

    }

    public static void saveWeiXinUser(WeiXinUser weiXinUser){

         // Calls SugarRecord's static save with the given instance.
         WeiXinUser.save(weiXinUser);

    }


}
