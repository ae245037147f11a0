package com.solvador.map.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.User;
import com.solvador.map.db.entity.WeiXinUser;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.activity.WeiXinBindActivity;
import com.solvador.map.util.net.NetSubscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * WeChat login and binding. registerWeiXin sends the auth request to the WeChat app; its reply
 * reaches WXEntryActivity, which hands the code to getAccess_token. From the code the access token
 * and the WeChat user are fetched, then:
 * <ul>
 * <li>login (registerWeiXin with a null profileNo): a WeChat account bound to an account signs in
 * and becomes App's user; an unbound one opens WeiXinBindActivity to bind a phone number;</li>
 * <li>bind (registerWeiXin with the current profileNo): the WeChat account is bound to that
 * account and kept as its WeiXinUser.</li>
 * </ul>
 */
public class WeiXinUtil {

    private static final String TAG = "WeiXinUtil";
    /**
     * Third-party type of WeChat, as WeiXinBindActivity defaults it.
     */
    public static final int TYPE_WEIXIN = 1;

    private static WeiXinUtil instance;

    /**
     * The screen that asked for the WeChat login or bind.
     */
    private Activity activity;
    /**
     * Account to bind to, or null for a login.
     */
    private String profileNo;
    private String errorMessage;

    public static synchronized WeiXinUtil getInstance() {
        if (instance == null) {
            instance = new WeiXinUtil();
        }
        return instance;
    }

    /**
     * Asks the WeChat app for an auth code.
     *
     * @param profileNo null to log in with WeChat, else the account to bind WeChat to
     */
    public void registerWeiXin(Activity activity, String profileNo) {
        this.activity = activity;
        this.profileNo = profileNo;
        IWXAPI api = WXAPIFactory.createWXAPI(activity, App.WECHAT_APP_ID, true);
        api.registerApp(App.WECHAT_APP_ID);
        if (!api.isWXAppInstalled()) {
            Toast.makeText(activity, R.string.weixin_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "huimap_" + System.currentTimeMillis();
        api.sendReq(req);
    }

    /**
     * Goes on with the auth code WeChat answered: access token, WeChat user, then login or bind.
     */
    public void getAccess_token(String code) {
        Observable.create(new NetSubscribe(BaseHttpClient.getAccess_token(App.WECHAT_APP_ID,
                App.WECHAT_APP_SECRET, code)))
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<String>>() {
                    @Override
                    public Observable<String> call(String s) {
                        try {
                            JSONObject tokenNode = new JSONObject(s);
                            String accessToken = JsonUtil.getStringValue("access_token", tokenNode);
                            String openId = JsonUtil.getStringValue("openid", tokenNode);
                            return Observable.create(new NetSubscribe(
                                    BaseHttpClient.getWeiXinUserMessage(accessToken, openId)));
                        } catch (JSONException e) {
                            return Observable.error(e);
                        }
                    }
                })
                .map(new Func1<String, WeiXinUser>() {
                    @Override
                    public WeiXinUser call(String s) {
                        try {
                            JSONObject userNode = new JSONObject(s);
                            return new WeiXinUser(profileNo,
                                    JsonUtil.getStringValue("headimgurl", userNode),
                                    JsonUtil.getStringValue("nickname", userNode),
                                    JsonUtil.getStringValue("openid", userNode),
                                    JsonUtil.getStringValue("unionid", userNode));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<WeiXinUser>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w(TAG, "getAccess_token", e);
                    }

                    @Override
                    public void onNext(WeiXinUser weiXinUser) {
                        if (profileNo == null) {
                            verificationWeiXinIsBind(weiXinUser);
                        } else {
                            userBindWeiXin(weiXinUser);
                        }
                    }
                });
    }

    /**
     * Login: asks whether the WeChat account is bound to an account (data present).
     */
    private void verificationWeiXinIsBind(final WeiXinUser weiXinUser) {
        Observable.create(new NetSubscribe(BaseHttpClient.verificationWeiXinIsBind(
                weiXinUser.getWeixinNickName(), weiXinUser.getWeixinHeadUrl(),
                weiXinUser.getWeixinOpenID(), weiXinUser.getWeixinUnionID(), TYPE_WEIXIN)))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        JSONObject jsonObject = parseResult(s);
                        return jsonObject == null ? null : JsonUtil.getObjectValue("data", jsonObject) != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w(TAG, "verificationWeiXinIsBind", e);
                    }

                    @Override
                    public void onNext(Boolean bound) {
                        if (bound == null) {
                            App.get().showMessage(errorMessage);
                        } else if (bound) {
                            weiXinSignIn(weiXinUser);
                        } else {
                            startBindActivity(weiXinUser);
                        }
                    }
                });
    }

    /**
     * Login of a bound WeChat account: the account it is bound to becomes App's user.
     */
    private void weiXinSignIn(final WeiXinUser weiXinUser) {
        Observable.create(new NetSubscribe(BaseHttpClient.weiXinSignIn(weiXinUser.getWeixinUnionID(),
                TYPE_WEIXIN)))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, User>() {
                    @Override
                    public User call(String s) {
                        JSONObject jsonObject = parseResult(s);
                        try {
                            return jsonObject == null ? null : new User(jsonObject.getJSONObject("data"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w(TAG, "weiXinSignIn", e);
                    }

                    @Override
                    public void onNext(User user) {
                        if (user == null) {
                            App.get().showMessage(errorMessage);
                            return;
                        }
                        if (user.getThirdUser() == null) {
                            weiXinUser.setProfileNo(user.getProfileNo());
                            user.setThirdUser(weiXinUser);
                        }
                        App.get().showMessage(App.get().getString(R.string.login_success));
                        App.get().setUser(user);
                        // The login screen ends as the login fragments end it.
                        if (activity != null && !activity.isFinishing()) {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        }
                        activity = null;
                    }
                });
    }

    /**
     * Login of an unbound WeChat account: a phone number is bound to it on WeiXinBindActivity.
     */
    private void startBindActivity(WeiXinUser weiXinUser) {
        Context context = activity != null ? activity : App.get();
        Intent intent = new Intent(context, WeiXinBindActivity.class);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("nickName", weiXinUser.getWeixinNickName());
        intent.putExtra("headUrl", weiXinUser.getWeixinHeadUrl());
        intent.putExtra("openId", weiXinUser.getWeixinOpenID());
        intent.putExtra("unionId", weiXinUser.getWeixinUnionID());
        intent.putExtra("type", TYPE_WEIXIN);
        context.startActivity(intent);
    }

    /**
     * Bind: the WeChat account is bound to profileNo and kept as that account's WeiXinUser.
     */
    private void userBindWeiXin(final WeiXinUser weiXinUser) {
        Observable.create(new NetSubscribe(BaseHttpClient.userBindWeiXin(profileNo,
                weiXinUser.getWeixinNickName(), weiXinUser.getWeixinHeadUrl(),
                weiXinUser.getWeixinOpenID(), weiXinUser.getWeixinUnionID(), TYPE_WEIXIN)))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return parseResult(s) != null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.w(TAG, "userBindWeiXin", e);
                    }

                    @Override
                    public void onNext(Boolean result) {
                        if (!result) {
                            App.get().showMessage(errorMessage);
                            return;
                        }
                        WeiXinUser.saveWeiXinUser(weiXinUser);
                        if (App.get().isLogin()) {
                            App.get().getLoginUser().setThirdUser(weiXinUser);
                        }
                        // The profile was resumed before the bind answered: redraw its header.
                        if (activity instanceof MyInformationActivity && !activity.isFinishing()) {
                            ((MyInformationActivity) activity).initHeader();
                        }
                        activity = null;
                    }
                });
    }

    /**
     * The server's answer when its result is true; otherwise null, with the server's message (if
     * any) kept in errorMessage.
     */
    private JSONObject parseResult(String s) {
        errorMessage = null;
        try {
            JSONObject jsonObject = new JSONObject(s);
            if (JsonUtil.getBooleanValue("result", jsonObject)) {
                return jsonObject;
            }
            errorMessage = jsonObject.getJSONObject("error").getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
