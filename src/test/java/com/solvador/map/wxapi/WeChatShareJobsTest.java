package com.solvador.map.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.solvador.map.App;
import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.TestApp;
import com.solvador.map.Wait;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.User;
import com.solvador.map.db.entity.WeiXinUser;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.activity.WeiXinBindActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.tauth.Tencent;

import im.xingzhe.record.db.dao.WorkoutDao;
import im.xingzhe.record.db.entity.TrackPoint;
import im.xingzhe.record.db.entity.Workout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * WeChat login and binding, and sharing a navigation result to WeChat, QQ and Weibo.
 * WeChat is not installed under the SDK stand-ins, so a test plays WeChat's reply to the auth
 * request by starting WXEntryActivity with the stand-in's result extras, as the WeChat app would.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareJobsTest {
    private static final String NOT_INSTALLED_WECHAT = "未安装微信，无法分享";
    private static final String WECHAT_MISSING = "未安装微信";

    /** Numbers and codes unique in the run: the server stand-in keeps its accounts for the whole run. */
    private static int seq;

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
    }

    private static String newMobile() {
        return String.format("1470%07d", ++seq);
    }

    private static String newWeChatCode() {
        return "code" + (++seq);
    }

    private static JSONObject execute(okhttp3.Call call) throws Exception {
        return new JSONObject(call.execute().body().string());
    }

    /** An account with a mobile number, bound on the server to the WeChat user of code. */
    private static String boundAccount(String code) throws Exception {
        JSONObject token = execute(BaseHttpClient.getAccess_token(App.WECHAT_APP_ID, App.WECHAT_APP_SECRET, code));
        String mobile = newMobile();
        execute(BaseHttpClient.sendVerifyCode(mobile));
        JSONObject answer = execute(BaseHttpClient.bindWeiXinAndSignIn(mobile, TestApp.server.lastCode(mobile),
                "wx_" + code, "", token.getString("openid"), token.getString("unionid"), 1));
        assertTrue(answer.getBoolean("result"));
        return answer.getJSONObject("data").getString("profileNo");
    }

    /** The WeChat app's answer to the auth request: WXEntryActivity with the auth code. */
    private void weChatAuthorizes(String code) {
        Intent reply = new Intent(app, WXEntryActivity.class)
                .putExtra(BaseResp.EXTRA_TYPE, BaseResp.TYPE_AUTH)
                .putExtra(BaseResp.EXTRA_CODE, code);
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get();
        assertTrue(entry.isFinishing());
    }

    /** The login screen's WeChat button; WeChat then answers with code. */
    private LoginActivity weChatLogin(String code) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.weiXinLoginBtn).performClick();
        assertEquals(WECHAT_MISSING, ShadowToast.getTextOfLatestToast());
        weChatAuthorizes(code);
        return login;
    }

    @Test
    public void weChatLoginOfBoundAccount() throws Exception {
        String code = newWeChatCode();
        String profileNo = boundAccount(code);

        LoginActivity login = weChatLogin(code);
        Wait.until(() -> app.isLogin());

        assertEquals(profileNo, app.getLoginUser().getProfileNo());
        assertEquals("wx_" + code, WeiXinUser.findWeiXinUserByProfileNo(profileNo).getWeixinNickName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    @Test
    public void weChatLoginOfNewAccountBindsMobile() {
        String code = newWeChatCode();
        LoginActivity login = weChatLogin(code);
        Wait.until(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent bindIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(WeiXinBindActivity.class.getName(), bindIntent.getComponent().getClassName());
        assertEquals("wx_" + code, bindIntent.getStringExtra("nickName"));

        // a US number: the code goes to, and the bind names, the number that the login and
        // register screens send, the area label's digits, "-" and the digits
        WeiXinBindActivity bind = Robolectric.buildActivity(WeiXinBindActivity.class, bindIntent).setup().get();
        bind.findViewById(R.id.chooseAreaText).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.area_america).performClick();
        String digits = newMobile().substring(1); // 10 digits
        String mobile = app.getString(R.string.area_america_num).substring(1) + "-" + digits;
        ((EditText) bind.findViewById(R.id.loginNum)).setText(digits);
        bind.findViewById(R.id.getTestingCode).performClick();
        Wait.until(() -> TestApp.server.lastCode(mobile) != null);
        String smsCode = TestApp.server.lastCode(mobile);

        // a wrong code is refused with the server's message
        ((EditText) bind.findViewById(R.id.testingCode)).setText("x" + smsCode);
        bind.findViewById(R.id.nextStep).performClick();
        Wait.until(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) bind.findViewById(R.id.testingCode)).setText(smsCode);
        bind.findViewById(R.id.nextStep).performClick();
        Wait.until(() -> app.isLogin());

        User user = app.getLoginUser();
        assertEquals(mobile, user.getMobile());
        assertEquals("wx_" + code, WeiXinUser.findWeiXinUserByProfileNo(user.getProfileNo()).getWeixinNickName());
        assertEquals(MyInformationActivity.class.getName(),
                shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
        assertTrue(bind.isFinishing());

        // a new bind screen starts on the default area: a mainland number goes bare
        WeiXinBindActivity again = Robolectric.buildActivity(WeiXinBindActivity.class, bindIntent).setup().get();
        String mainland = newMobile();
        ((EditText) again.findViewById(R.id.loginNum)).setText(mainland);
        again.findViewById(R.id.getTestingCode).performClick();
        Wait.until(() -> TestApp.server.lastCode(mainland) != null);
    }

    @Test
    public void bindWeChatFromProfile() throws Exception {
        String mobile = newMobile();
        execute(BaseHttpClient.sendVerifyCode(mobile));
        JSONObject signIn = execute(BaseHttpClient.loginByAuthorCode(mobile, TestApp.server.lastCode(mobile)));
        app.setUser(new User(signIn.getJSONObject("data")));

        MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        TextView header = info.findViewById(R.id.headerLoginBtn);
        assertEquals(mobile, header.getText().toString());
        info.findViewById(R.id.nowBindWeiXin).performClick();
        String code = newWeChatCode();
        weChatAuthorizes(code);
        Wait.until(() -> ("wx_" + code).equals(header.getText().toString()));

        assertEquals(View.GONE, info.findViewById(R.id.weiXinLayout).getVisibility());
        assertEquals(app.getLoginUser().getProfileNo(),
                WeiXinUser.findWeiXinUserByProfileNo(app.getLoginUser().getProfileNo()).getProfileNo());

        // a WeChat account bound to another user is refused
        String taken = newWeChatCode();
        boundAccount(taken);
        info.findViewById(R.id.nowBindWeiXin).performClick();
        weChatAuthorizes(taken);
        Wait.until(() -> "this WeChat account is bound to another user".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A saved navigation, opened on the map screen as the history list does. */
    private MapActivity showNavigationResult() {
        WorkoutDao dao = new WorkoutDao();
        Workout workout = new Workout();
        workout.setUuid("nav-" + (++seq));
        long t0 = 1715500000000L;
        workout.setStartTime(t0);
        dao.insert(workout);
        for (int i = 0; i < 5; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setTime(t0 + i * 6000);
            l.setLatitude(31.23 + i * 0.0003);
            l.setLongitude(121.47);
            TrackPoint p = new TrackPoint(workout.getId(), l);
            dao.addPoint(p);
            if (i == 0) workout.setStartPoint(p);
            workout.setEndPoint(p);
        }
        workout.setDistance(130);
        workout.setDuration(24);
        dao.update(workout);

        Intent intent = new Intent(app, MapActivity.class).putExtra(MapActivity.EXTRA_SHOW_NAVIGATION_HISTORY, workout);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().visible().get();
        Wait.until(() -> map.findViewById(R.id.nav_end_share) != null);
        return map;
    }

    /** The result's share button opens the share panel; then one service is picked. */
    private static void share(MapActivity map, int button) {
        map.findViewById(R.id.nav_end_share).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.share_container).getVisibility());
        map.findViewById(button).performClick();
    }

    @Test
    public void shareNavigationResult() {
        MapActivity map = showNavigationResult();
        assertEquals("130m", ((TextView) map.findViewById(R.id.nav_end_distance)).getText().toString());

        // WeChat friends: the map image is fetched from the server first, then WeChat is not installed
        share(map, R.id.share_wechat_friend);
        assertEquals("正在生成分享图片…", ShadowToast.getTextOfLatestToast());
        Wait.until(() -> NOT_INSTALLED_WECHAT.equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        share(map, R.id.share_wechat_circle);
        Wait.until(() -> NOT_INSTALLED_WECHAT.equals(ShadowToast.getTextOfLatestToast()));

        share(map, R.id.share_qq);
        Wait.until(() -> ("分享失败Error Message: " + Tencent.NOT_INSTALLED).equals(ShadowToast.getTextOfLatestToast()));

        // Weibo answers through WXEntryActivity
        share(map, R.id.share_weibo);
        Wait.until(() -> shadowOf(map).peekNextStartedActivity() != null);
        Intent weiboReply = shadowOf(map).getNextStartedActivity();
        assertEquals(BaseResponse.ERR_FAIL, weiboReply.getIntExtra(BaseResponse.EXTRA_ERR_CODE, -1));
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, weiboReply).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals("分享失败Error Message: " + WeiboShareSDK.NOT_INSTALLED, ShadowToast.getTextOfLatestToast());

        // a QQ reply (QQ share request code 10103) returns to the map screen, which hands it to ShareUtil
        Intent qqReply = new Intent().putExtra(Tencent.EXTRA_RESULT, Tencent.RESULT_COMPLETE);
        ReflectionHelpers.callInstanceMethod(Activity.class, map, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 10103),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, qqReply));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
