/*
 * Builds and issues OkHttp calls to a user-account service, a map API service and an external
 * OAuth service, all through one lazily created OkHttpClient. Most user-service methods follow the
 * same sequence: set the static svccode, put parameters into a map, sort it with mapSort, compute
 * the static sign with builderSign, add the header from buildUserHeader, serialize with
 * buildSimpleJson and POST the result. Map-API methods either put parameters into the query string
 * with buildUrlByParams or send a JSON body that carries buildApiHeader. Each request method
 * returns an unexecuted Call for the caller to run, except getStaticMap, which enqueues its call
 * itself.
 */
package com.solvador.map.base;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.android.gms.maps.model.LatLng;
import com.solvador.map.App;
import com.solvador.map.db.entity.MyCollectionObject;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.Logger;
import com.solvador.map.util.MapKeyComparator;

import im.xingzhe.record.db.entity.Workout;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpClient {

    /**
     * Directory name passed to FileUtils.buildExternalDirectoryPath in init to locate the OkHttp
     * response cache.
     */
    public static final String HTTP_CACHE = "http_cache";

    // 版本号
    private static final String VERSION_1 = "v1/";
    private static final String VERSION_2 = "v2/";
    /**
     * Placed between the base URL and the endpoint name by getUserRequestBuilder, so a signUp
     * request goes to BASE_USER_HTTP_URL + "v2/account/" + "signUp".
     */
    private static final String V2_ACCOUNT = "v2/account/";
    private static final String THIRD_PART_WEIXIN = "v4/thirdparty/";
    /**
     * Used as the apiVersion segment of the access_token request; the userinfo request passes an
     * empty segment instead.
     */
    public static final String WEIXIN_VERSION = "oauth2/";


    /** User-Agent */
    private static String userAgent;

    /**
     * Every request method uses this client. init creates it, and getBaseRequestBuilder and
     * getNetData call init while it is still null, so a request method must build its Request
     * before it calls client.newCall.
     */
    private static OkHttpClient client;

    /**
     * These base URLs are public and non-final, so other code can reassign them at runtime.
     */
    public static String BASE_USER_HTTP_URL = "https://user-api.example:12309/api-mobile/";
    public static String BASE_HTTP_URL = "https://map-api.example/";
    /**
     * Computed once when the class loads, so reassigning BASE_HTTP_URL later does not change it;
     * map-API URLs become BASE_HTTP_URL + "api/" + version + fragment.
     */
    public static String BASE_API_URL = BASE_HTTP_URL + "api/";
    public static String BASE_WEIXIN_API_URL = "https://api.weixin.qq.com/sns/";


    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");


    static {
        // Default User-Agent, kept until init receives a non-empty value.
        userAgent = "Android";
    }

    /**
     * 后台参数
     */
    private static int debug = 0;
    /**
     * These client parameters are read once, when the class loads, and are sent as fields of the
     * JSON header objects; cver needs App.get() to be usable at that moment.
     */
    private static String cid = Build.SERIAL;
    private static String cver = App.get().getVersionName();
    private static String dc = "channel_bd";
    private static String plat = "Android";
    private static String platver = Build.VERSION.SDK;
    private static String appname = "huixing";
    /**
     * Each user-service call overwrites both fields: it sets svccode first and builderSign then
     * sets sign. buildUserHeader reads both, so builderSign must run before buildUserHeader.
     */
    private static String svccode;
    private static String sign;

    /**
     * Builds the shared client with 30-second connect and read timeouts and a disk cache. If
     * building throws, the exception is dropped and client keeps its previous value.
     */
    public static void init(String myUserAgent) {
        if (!FileUtils.isNullOrEmpty(myUserAgent)) {
            userAgent = myUserAgent;
        }

        String httpCacheDir = FileUtils.buildExternalDirectoryPath(HTTP_CACHE);
        // 10 * 1024 * 1024 = 10,485,760 bytes.
        int maxCacheSize = 10 * 1024 * 1024; // 缓存大小
        try {
            client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cache(new Cache(new File(httpCacheDir), maxCacheSize))
                    .build();
        } catch (Exception ex) {
        }

    }

    static Request.Builder getBaseRequestBuilder(String baseUrl, String apiVersion, String urlFragment) {
        // Creating the client here lets the request methods call client.newCall without calling
        // init themselves.
        if (client == null) {
            init(null);
        }
        return new Request.Builder()
                .url(baseUrl + apiVersion + urlFragment)
                .header("User-Agent", userAgent)
                .addHeader("Accept", "application/json")
                .addHeader("Content-type", "application/json");
    }

    static Request.Builder getUserRequestBuilder(String apiVersion, String urlFragment) {
        return getBaseRequestBuilder(BASE_USER_HTTP_URL, apiVersion, urlFragment);
    }

    static Request.Builder getApiRequestBuilder(String apiVersion, String urlFragment) {
        return getBaseRequestBuilder(BASE_API_URL, apiVersion, urlFragment);

    }

    /**
     * Returns url unchanged for null params. Otherwise it appends "?" only when there is at least
     * one key, then key=value& for each entry in the map's iteration order. Values are URL-encoded
     * as UTF-8 and keys are not, and a null value yields "key=". For example a TreeMap {a=1, b="x
     * y"} on "u" gives "u?a=1&b=x+y&".
     */
    public static String buildUrlByParams(String url, Map<String, Object> params) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(url);
        if (null != params) {
            Set<String> keys = params.keySet();
            Iterator<String> iterator = keys.iterator();
            if (iterator.hasNext()) {
                stringBuilder.append("?");
            }

            while (iterator.hasNext()) {
                try {
                    String key = iterator.next();
                    Object value = params.get(key);

                    stringBuilder.append(key);
                    stringBuilder.append("=");


                    if (value == null) {
                        stringBuilder.append("");
                    } else {
                        stringBuilder.append(URLEncoder.encode(value.toString(), "utf-8"));
                    }

                    stringBuilder.append("&");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return stringBuilder.toString();
    }

    //map排序
    public static Map<String, Object> sortMapByKey(Map<String, Object> oriMap) {
        // Returns null, not an empty map, for null or empty input. Otherwise it copies the entries
        // into a TreeMap ordered by MapKeyComparator, and later iteration follows that comparator.
        if (oriMap == null || oriMap.isEmpty()) {
            return null;
        }
        Map<String, Object> sortedMap = new TreeMap<String, Object>(new MapKeyComparator());
        sortedMap.putAll(oriMap);
        return sortedMap;
    }

    public static Map<String, Object> mapSort(Map<String, Object> map) {
        return sortMapByKey(map);
    }


    /**
     * Concatenates "huixing", then key=value for each entry in map iteration order, then "huixing"
     * again, and stores the MD5 hex of that string in the static sign as well as returning it. For
     * example mobile=1 and password=p give the MD5 of "huixingmobile=1password=phuixing". Callers
     * sort the map first so the order is fixed; a null value appears as "null".
     */
    public static String builderSign(Map<String, Object> map) {

        sign = "huixing";
        for (Map.Entry<String, Object> stringObjectEntry : map.entrySet()) {
            sign += stringObjectEntry.getKey() + "=" + stringObjectEntry.getValue();
        }
        sign += "huixing";

        sign = Md5(sign);
        return sign;
    }

    //md5
    public static String Md5(String sourceStr) {
        // Returned unchanged, so callers get an empty string if MD5 is unavailable.
        String resultStr = "";
        // The input is turned into bytes with the platform default charset through getBytes().
        try {
            //生成实现指定摘要算法的 MessageDigest 对象。
            MessageDigest md = MessageDigest.getInstance("MD5");
            //使用指定的字节数组更新摘要。
            md.update(sourceStr.getBytes());
            //通过执行诸如填充之类的最终操作完成哈希计算。
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Java bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a
                // leading zero, so 10 becomes "0a" and each byte gives exactly two hex digits, 32
                // in all.
                i = b[offset];
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            //32位加密
            resultStr = buf.toString();

        } catch (NoSuchAlgorithmException e) {
        }
        return resultStr;
    }


    //创建用户服务的header
    public static JSONObject buildUserHeader() {
        // Header for user-service bodies. It includes the current sign and svccode, so it must be
        // built after builderSign. JSONObject.put with a null value removes the key, so a null
        // field is left out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cid", cid);
            jsonObject.put("cver", cver);
            jsonObject.put("appname", appname);
            jsonObject.put("plat", plat);
            jsonObject.put("platver", platver);
            jsonObject.put("sign", sign);
            jsonObject.put("svccode", svccode);
            jsonObject.put("dc", dc);
            jsonObject.put("debug", debug);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    //创建服务的header
    public static JSONObject buildApiHeader() {
        // Header for map-API bodies; unlike buildUserHeader it carries no sign or svccode.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("debug", debug);
            jsonObject.put("appname", appname);
            jsonObject.put("platver", platver);
            jsonObject.put("plat", plat);
            jsonObject.put("dc", dc);
            jsonObject.put("cver", cver);
            jsonObject.put("cid", cid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies each entry into an org.json JSONObject. A JSONObject value such as the header is
     * nested as an object, and an entry that fails is logged and skipped.
     */
    public static String buildSimpleJson(Map<String, Object> params) {
        JSONObject json = new JSONObject();
        Set<String> stringSet = params.keySet();
        Iterator<String> iterator = stringSet.iterator();
        while (iterator.hasNext()) {
            try {
                String key = iterator.next();
                Object value = params.get(key);
                json.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }


    //user服务的登录
    public static Call loginByPwd(String loginNum, String password) {
        // svccode is set before signing so that buildUserHeader reports this operation.
        svccode = "20009001";// 登录
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", loginNum);
        map.put("password", password);
        map = mapSort(map);
        builderSign(map);
        // The header is added after builderSign, so it is not part of the signed string.
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        // getUserRequestBuilder creates the client if needed, before newCall on the next line uses
        // it.
        Request request = getUserRequestBuilder(V2_ACCOUNT, "signIn_common").post(requestBody).build();
        return client.newCall(request);
    }


    /**
     * Sends a GET geocoding request with keyword and country in the query string; the TreeMap puts
     * country before keyword. It calls init itself because it builds its Request directly instead
     * of through getBaseRequestBuilder, so no User-Agent or Accept headers are set. The context
     * becomes the request tag.
     */
    public static Call getNetData(Context context, String query, String countryId) {
        if (client == null)
            init(null);
        Map<String, Object> params = new TreeMap<>();
        params.put("keyword", query);
        params.put("country", countryId);
        String url = buildUrlByParams(BaseHttpClient.BASE_HTTP_URL + "maps/api/mapbox/geocoding", params);
        Log.e("url--", url);
        Request request = new Request.Builder()
                .get().tag(context)
                .url(url)
                .build();
        return client.newCall(request);
    }


    //user验证码登录
    public static Call loginByAuthorCode(String mobile, String verifyCode) {
        // Same flow as loginByPwd, signing mobile and verifyCode and posting them to
        // signIn_verify.
        svccode = "20016001";// 验证码登录
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("verifyCode", verifyCode);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(V2_ACCOUNT, "signIn_verify").post(requestBody).build();
        return client.newCall(request);
    }


    //获取验证码
    public static Call sendVerifyCode(String phoneNum) {
        // Only the mobile number is signed and sent.
        svccode = "20013001";//发送验证码
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", phoneNum);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(V2_ACCOUNT, "sendVerifyCode").post(requestBody).build();
        return client.newCall(request);
    }


    //用户注册
    public static Call userRegister(String mobile, String verifyCode) {
        svccode = "20014001";//注册
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("verifyCode", verifyCode);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(V2_ACCOUNT, "signUp").post(requestBody).build();
        return client.newCall(request);
    }


    //忘记密码
    public static Call forgetPass(String mobile, String verifyCode) {
        svccode = "20019001";// 忘记密码
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("verifyCode", verifyCode);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(V2_ACCOUNT, "forgetPass").post(requestBody).build();
        return client.newCall(request);
    }


    //设置密码
    public static Call setPassword(String mobile, String pwd, String profileNo) {
        svccode = "20015001";// 修改密码
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("newPassword", pwd);
        map.put("profileNo", profileNo);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(V2_ACCOUNT, "resetPassword").post(requestBody).build();
        return client.newCall(request);
    }


    // 验证token是否有效
    public static Call checkTokenValidity(String token) {
        // Unlike the other user-service calls, the map is not sorted; with a single entry the
        // signed string is the same either way. The path uses "v3/homes/" instead of V2_ACCOUNT.
        svccode = "20022001";//获取用户登陆状态
        Map<String, Object> map = new HashMap<>();
        map.put("token", token);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder("v3/homes/", "checkStates").post(requestBody).build();
        return client.newCall(request);
    }

    //获取access_token
    public static Call getAccess_token(String appid, String secret, String code) {

        // No svccode or sign is used here. The four values go into the query string of a GET to
        // BASE_WEIXIN_API_URL + "oauth2/access_token", in HashMap iteration order.
        Map<String, Object> map = new HashMap<>();
        map.put("appid", appid);
        map.put("secret", secret);
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        Request request = getBaseRequestBuilder(BaseHttpClient.BASE_WEIXIN_API_URL, BaseHttpClient.WEIXIN_VERSION, BaseHttpClient.buildUrlByParams("access_token", map)).build();
        return client.newCall(request);
    }


    //获取微信用户信息
    public static Call getWeiXinUserMessage(String access_token, String openid) {
        Map<String, Object> map = new HashMap<>();
        map.put("access_token", access_token);
        map.put("openid", openid);
        // The empty version segment gives BASE_WEIXIN_API_URL + "userinfo?...".
        Request request = getBaseRequestBuilder(BaseHttpClient.BASE_WEIXIN_API_URL, "", BaseHttpClient.buildUrlByParams("userinfo", map)).build();
        return client.newCall(request);
    }

    //微信绑定并注册/登录平台

    /**
     * @param mobile     手机号
     * @param verifyCode 验证码
     * @param nickName   用户昵称
     * @param headUrl    头像
     * @param openId     第三方唯一标识
     * @param unionId    第三方唯一标识
     * @param type       第三方类型
     */
    public static Call bindWeiXinAndSignIn(String mobile, String verifyCode, String nickName, String headUrl, String openId, String unionId, int type) {
        // type is an int, so it enters the signed string in decimal, for example "type=1".
        svccode = "2003002";
        Map<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("verifyCode", verifyCode);
        map.put("nickName", nickName);
        map.put("headUrl", headUrl);
        map.put("openId", openId);
        map.put("unionId", unionId);
        map.put("type", type);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(THIRD_PART_WEIXIN, "bindingAndSignIn").post(requestBody).build();
        return client.newCall(request);
    }


    /**
     * 校验微信是否绑定账号
     *
     * @param profileNo 用户id
     */
    public static Call verificationWeiXinIsBind(String profileNo) {
        // Both overloads share this svccode and the "detail" endpoint; they differ only in which
        // fields are signed and sent.
        svccode = "2003003";
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(THIRD_PART_WEIXIN, "detail").post(requestBody).build();
        return client.newCall(request);
    }

    /**
     * 校验微信是否绑定账号
     *
     * @param nickName 用户昵称
     * @param headUrl  头像
     * @param openId   第三方唯一标识
     * @param unionId  第三方唯一标识
     * @param type     第三方类型
     */
    public static Call verificationWeiXinIsBind(String nickName, String headUrl, String openId, String unionId, int type) {
        svccode = "2003003";
        Map<String, Object> map = new HashMap<>();
        map.put("nickName", nickName);
        map.put("headUrl", headUrl);
        map.put("openId", openId);
        map.put("unionId", unionId);
        map.put("type", type);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(THIRD_PART_WEIXIN, "detail").post(requestBody).build();
        return client.newCall(request);
    }

    public static Call userBindWeiXin(String profileNo, String nickName, String headUrl, String openId, String unionId, int type) {
        // Uses the same sign-then-header sequence, with profileNo added to the third-party fields,
        // and posts to "binding".
        svccode = "2003004";

        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        map.put("nickName", nickName);
        map.put("headUrl", headUrl);
        map.put("openId", openId);
        map.put("unionId", unionId);
        map.put("type", type);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(THIRD_PART_WEIXIN, "binding").post(requestBody).build();
        return client.newCall(request);
    }


    /**
     * @param unionId 第三方唯一标识
     * @param type    第三方类型
     */
    public static Call weiXinSignIn(String unionId, int type) {
        svccode = "2003005";
        Map<String, Object> map = new HashMap<>();
        map.put("unionId", unionId);
        map.put("type", type);
        map = mapSort(map);
        builderSign(map);
        map.put("header", buildUserHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, buildSimpleJson(map));
        Request request = getUserRequestBuilder(THIRD_PART_WEIXIN, "signIn").post(requestBody).build();
        return client.newCall(request);
    }


    /**
     * 获取历史轨迹列表
     */
    public static Call getNavHistoryList(String profileNo) {
        // Map-API GETs like this one carry no JSON header. profileNo travels in the query string,
        // for example BASE_API_URL + "v1/track/listId?profileNo=7&".
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("track/listId", map)).build();
        return client.newCall(request);
    }

    /**
     * 获取历史轨迹
     *
     * @param profileNo 用户编号
     * @param workoutId 轨迹id
     */
    public static Call getNavHistory(String profileNo, Long workoutId) {
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        // The workout id becomes a path segment, giving track/{id}?profileNo=....
        Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("track/" + workoutId.toString(), map)).build();
        return client.newCall(request);
    }

    /**
     * 上传历史轨迹
     *
     * @param workout 轨迹信息
     */
    public static Call uploadNavHistory(Workout workout) {
        // fastjson turns the Workout bean into a JSON object. The API header is inserted as a JSON
        // string, not a nested object; updateTime is dropped from the body; and distance is
        // replaced by its int cast, which drops any fraction.
        com.alibaba.fastjson.JSONObject object = (com.alibaba.fastjson.JSONObject) JSON.toJSON(workout);
        object.put("header", buildApiHeader().toString());
        object.remove("updateTime");
        object.put("distance", (int) workout.getDistance());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, object.toString());
        Request request = getApiRequestBuilder(VERSION_1, "track/").post(requestBody).build();
        return client.newCall(request);
    }

    //获取轨迹的轨迹点
    public static Call getPoints(String profileNo, Long workoutId) {
        // Returns null without building a request when profileNo is empty or workoutId is null, so
        // callers must check the result before executing it.
        Call call = null;
        if (!TextUtils.isEmpty(profileNo) && workoutId != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("profileNo", profileNo);
            Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("track/" + workoutId.toString() + "/trackPoint", map)).build();
            call = client.newCall(request);
        }
        return call;
    }


    //获取收藏点
    public static Call getCollectionPoint(String profileNo, long collectionPointId) {
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("collectionPoint/" + String.valueOf(collectionPointId), map)).build();
        return client.newCall(request);
    }

    //删除收藏点
    public static Call deleteCollectionPoint(long id, String profileNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        // Same path as getCollectionPoint, but sent with the HTTP DELETE method.
        Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("collectionPoint/" + String.valueOf(id), map)).delete().build();
        return client.newCall(request);
    }

    //上传到服务器的收藏列表
    public static Call upLoadCollection(MyCollectionObject object) {
        Map<String, Object> map = new HashMap<>();
        // Coordinates held as strings are converted with DensityUtil.stringToDouble before being
        // sent.
        map.put("latitude", DensityUtil.stringToDouble(object.getLatitude()));
        map.put("longitude", DensityUtil.stringToDouble(object.getLongitude()));
        map.put("profileNo", object.getProfileNo());
        // The name falls back from title to subtitle to a fixed default label; TextUtils.isEmpty
        // treats null as empty.
        if (TextUtils.isEmpty(object.getTitle())) {
            if (TextUtils.isEmpty(object.getSubtitle())) {
                map.put("name", "地图上的点");
            } else {
                map.put("name", object.getSubtitle());
            }
        } else {
            map.put("name", object.getTitle());
        }
        map.put("type", object.getCategoryType());
        // Here the header is nested as a JSONObject, while uploadNavHistory sends it as a string.
        map.put("header", buildApiHeader());
        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, BaseHttpClient.buildSimpleJson(map));
        Request request = getApiRequestBuilder(VERSION_1, "collectionPoint/").post(requestBody).build();
        return client.newCall(request);

    }


    /**
     * 获取收藏列表
     */
    public static Call getCollectionList(String profileNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("profileNo", profileNo);
        Request request = getApiRequestBuilder(VERSION_1, buildUrlByParams("collectionPoint/listId", map)).build();
        return client.newCall(request);
    }


    /**
     * Unlike the other request methods, this one enqueues the call itself and delivers the result
     * to callback on an OkHttp background thread. Its URL uses BASE_HTTP_URL with no "api/"
     * segment.
     */
    public static void getStaticMap(String encoding, LatLng start, LatLng end, int width, int height, String uuid, Callback callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("enc", encoding);
        // For example width 400 and height 300 give size=400x300.
        map.put("size", width + "x" + height);
        // Coordinates are joined as "lat,lng"; buildUrlByParams percent-encodes the comma as %2C.
        map.put("start", start.latitude + "," + start.longitude);
        map.put("end", end.latitude + "," + end.longitude);
        map.put("uuid", uuid);
        Request request = getBaseRequestBuilder(BASE_HTTP_URL, "", buildUrlByParams("maps/api/staticmap", map)).build();
        Logger.i("net", "request map image:" + request);
        client.newCall(request).enqueue(callback);
    }
}
