/*
 * Tests the account screens end to end under Robolectric against the test server held in
 * TestApp.server, which issues verification codes and keeps accounts for the whole run. Helpers
 * build accounts and log users in through BaseHttpClient's own calls, so each test can begin from
 * a known server state. Tests drive the screens by typing into fields and clicking views, then
 * follow each started intent with next() and open() to reach the next screen. Every test takes a
 * fresh mobile number from newMobile(), so accounts from other tests never collide. Login state
 * lives in App.get() and SharedPreferencesManager, which several tests check after each step.
 */
package com.solvador.map.user;

import static com.solvador.map.Steps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.TestApp;
import com.solvador.map.Wait;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.base.WebBaseActivity;
import com.solvador.map.db.entity.User;
import com.solvador.map.downloader.OfflineMapActivity;
import com.solvador.map.sync.SyncService;
import com.solvador.map.user.activity.LoginActivity;
import com.solvador.map.user.activity.MyCollectionActivity;
import com.solvador.map.user.activity.MyHistoryActivity;
import com.solvador.map.user.activity.MyInformationActivity;
import com.solvador.map.user.activity.QuitLoginActivity;
import com.solvador.map.user.activity.RegisterActivity;
import com.solvador.map.user.activity.SettingPwdActivity;
import com.solvador.map.user.fragment.LoginByPwdFragment;
import com.solvador.map.user.fragment.LoginNoPwdFragment;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.SharedPreferencesManager;
import com.ralvalor.lib.maps.bookmarks.data.BookmarkManager;
import com.ralvalor.lib.maps.search.SearchRecents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accounts: login by password and by SMS code, register, reset and set password, the
 * profile screen, log out and the token check on start, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Counter shared by every test in the process; each newMobile() call takes the next value, so
     * no two calls return the same suffix.
     */
    private static final AtomicInteger NEXT = new AtomicInteger();

    /** A mainland number no other test uses (server state lives for the whole run). */
    private static String newMobile() {
        // Builds an 11-digit number from the prefix 1380, the process id mod 1000 padded to three
        // digits, and the counter padded to four. For example, pid 12345 and counter 1 give "1380"
        // + "345" + "0001" = "13803450001".
        return String.format("1380%03d%04d", (int) (ProcessHandle.current().pid() % 1000), NEXT.incrementAndGet());
    }

    /** Makes an account on the server through the app's own calls: code, sign up, set password. */
    private static JSONObject serverAccount(String mobile, String password) throws Exception {
        // Only the request matters here; the response is closed unread, and the code the server
        // issued is read back through lastCode.
        BaseHttpClient.sendVerifyCode(mobile).execute().close();
        // The register answer's data object carries the profileNo that setPassword needs on the
        // next line.
        JSONObject user = call(BaseHttpClient.userRegister(mobile, TestApp.server.lastCode(mobile))).getJSONObject("data");
        assertTrue(call(BaseHttpClient.setPassword(mobile, password, user.getString("profileNo"))).getBoolean("result"));
        return user;
    }

    /**
     * Runs the request synchronously and parses the whole body as JSON; try-with-resources closes
     * the response even when parsing throws.
     */
    private static JSONObject call(okhttp3.Call call) throws Exception {
        try (okhttp3.Response r = call.execute()) {
            return new JSONObject(r.body().string());
        }
    }

    /** Logs the app in as the user of a server sign-in answer, as the login screens end. */
    private static User logIn(String mobile, String password) throws Exception {
        // The password goes to the server as BaseHttpClient.Md5 of the plain text, the same form
        // the login screens send.
        JSONObject answer = call(BaseHttpClient.loginByPwd(mobile, BaseHttpClient.Md5(password)));
        // Installs the user from the answer's data object directly, without opening a screen, so
        // later code sees a logged-in app.
        App.get().setUser(new User(answer.getJSONObject("data")));
        return App.get().getLoginUser();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls walk through the
     * started activities in order. Fails when nothing was started or when the class differs from
     * the expected one.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), i);
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and fragments
     * exist when this returns.
     */
    private static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static MyInformationActivity profile() {
        return Robolectric.buildActivity(MyInformationActivity.class).setup().get();
    }

    /**
     * Holds the profile that opened the most recent login screen, so a test can hand the login
     * result back to that same profile.
     */
    private MyInformationActivity lastProfile;

    /** The login screen as the profile header opens it for a logged-out user. */
    private LoginActivity loginFromProfile() {
        // Starts from a logged-out profile and taps its header, which opens LoginActivity; that
        // intent is then launched for real.
        lastProfile = profile();
        lastProfile.findViewById(R.id.headerLoginBtn).performClick();
        return open(LoginActivity.class, next(lastProfile, LoginActivity.class));
    }

    /**
     * Returns the view of the first attached fragment of the given type, or throws AssertionError
     * when the activity holds none.
     */
    private static View fragmentView(AppCompatActivity a, Class<? extends Fragment> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (c.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static String str(int id) {
        return App.get().getString(id);
    }

    /** Taps the code button and returns the new code the server "sent" to mobile. */
    private static String requestCode(View button, String mobile) {
        // The previous code is captured first, so an older code for the same number cannot satisfy
        // the wait below.
        String before = TestApp.server.lastCode(mobile);
        button.performClick();
        // The code request is asynchronous, so this polls until the server holds a code that is
        // new and not null.
        Wait.until(() -> TestApp.server.lastCode(mobile) != null && !TestApp.server.lastCode(mobile).equals(before));
        return TestApp.server.lastCode(mobile);
    }

    private static void waitToast(String expected) {
        // Only the latest toast is checked, so an earlier toast with the same text would still
        // pass.
        Wait.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void passwordLoginWithAreaAndItsErrors() throws Exception {
        // Dropping the "1380" prefix leaves seven digits, and the leading "5" makes eight, for
        // example "53450001". The server account is stored with the "852-" area prefix.
        String local = "5" + newMobile().substring(4); // 8 digits, Hong Kong
        serverAccount("852-" + local, "secret1");
        LoginActivity login = loginFromProfile();
        View pwd = fragmentView(login, LoginByPwdFragment.class);

        // With both fields empty, the first tap shows the number-required toast.
        pwd.findViewById(R.id.loginBtn).performClick();
        waitToast(str(R.string.login_num_not_null));
        type(pwd, R.id.loginNum, local); // an 8-digit number is no mainland number
        type(pwd, R.id.loginPwd, "secret1");
        pwd.findViewById(R.id.loginBtn).performClick();
        // Without an area chosen, eight digits fail the mainland check, and the number field is
        // cleared, as the next assertion shows.
        waitToast(str(R.string.phone_num_error));
        assertEquals("", text(pwd, R.id.loginNum));

        // Choosing Hong Kong in the area popup closes it and puts the area code on the chooser, so
        // the same eight digits now pass the check.
        pwd.findViewById(R.id.chooseAreaText).performClick();
        PopupWindow areas = shadowOf(App.get()).getLatestPopupWindow();
        areas.getContentView().findViewById(R.id.area_hong_kong).performClick();
        assertFalse(areas.isShowing());
        assertEquals(str(R.string.area_hong_kong_num), text(pwd, R.id.chooseAreaText));
        type(pwd, R.id.loginNum, local);
        type(pwd, R.id.loginPwd, "wrong1");
        pwd.findViewById(R.id.loginBtn).performClick();
        // The server's own error text reaches the user as a toast, and the app stays logged out.
        waitToast("wrong mobile number or password");
        assertFalse(App.get().isLogin());

        type(pwd, R.id.loginPwd, "secret1");
        pwd.findViewById(R.id.loginBtn).performClick();
        // On success the login screen finishes with RESULT_OK, stores the user id in preferences
        // and saves the user locally, where it can be found by profileNo.
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        User user = App.get().getLoginUser();
        assertEquals("852-" + local, user.getMobile());
        assertEquals((long) user.getId(), SharedPreferencesManager.getManager().getUserId());
        assertEquals(user.getMobile(), User.getUserByProfileNo(user.getProfileNo()).getMobile());
        // Hands the OK result to the profile that opened the login, which then shows the user's
        // mobile in its header.
        shadowOf(lastProfile).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        assertEquals(user.getMobile(), text(lastProfile.getWindow().getDecorView(), R.id.headerLoginBtn));
    }

    @Test
    public void smsCodeLoginCountsDownAndChecksTheCode() {
        String mobile = newMobile();
        LoginActivity login = loginFromProfile();
        login.findViewById(R.id.login_switch).performClick();
        // Lets the main looper run the fragment switch, so the code fragment is shown before it is
        // used.
        ShadowLooper.idleMainLooper();
        View code = fragmentView(login, LoginNoPwdFragment.class);
        assertTrue(code.isShown());

        type(code, R.id.loginNum, mobile);
        TextView button = code.findViewById(R.id.getTestingCode);
        assertTrue(button.isClickable());
        String sms = requestCode(button, mobile);
        // One second of idling lets the countdown start; while it runs the button cannot be
        // clicked and reads like "(59) ...".
        Wait.idle(1000);
        assertFalse(button.isClickable());
        assertTrue(button.getText().toString(), button.getText().toString().matches("\\(\\d+\\) .*"));

        // A code with an extra leading character is rejected with the server's message.
        type(code, R.id.testingCode, "x" + sms);
        code.findViewById(R.id.loginBtn).performClick();
        waitToast("wrong verification code");
        assertFalse(App.get().isLogin());

        type(code, R.id.testingCode, sms);
        code.findViewById(R.id.loginBtn).performClick();
        Wait.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(mobile, App.get().getLoginUser().getMobile());

        // Sixty seconds of looper time run the countdown out, after which the button shows the
        // restart text and can be clicked again. The login screen has already finished by then.
        shadowOf(login.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(str(R.string.get_testing_code_restart), button.getText().toString());
        assertTrue(button.isClickable());
    }

    @Test
    public void leavingTheLoginScreenDropsItsPendingLogin() throws Exception {
        String mobile = newMobile();
        serverAccount(mobile, "secret1");
        // Opened directly, not from a profile, since only the login request matters here.
        ActivityController<LoginActivity> byPwd = Robolectric.buildActivity(LoginActivity.class).setup();
        View pwd = fragmentView(byPwd.get(), LoginByPwdFragment.class);
        type(pwd, R.id.loginNum, mobile);
        type(pwd, R.id.loginPwd, "secret1");
        pwd.findViewById(R.id.loginBtn).performClick();
        // The screen is destroyed right after the tap, before the answer can arrive. The three
        // seconds of idling give a late answer time to land, and the app must still be logged out
        // afterwards.
        byPwd.pause().stop().destroy();
        Wait.idle(3000);
        assertFalse(App.get().isLogin());

        ActivityController<LoginActivity> byCode = Robolectric.buildActivity(LoginActivity.class).setup();
        View code = fragmentView(byCode.get(), LoginNoPwdFragment.class);
        type(code, R.id.loginNum, mobile);
        // The same holds for code login, with a valid code freshly issued for the number.
        type(code, R.id.testingCode, requestCode(code.findViewById(R.id.getTestingCode), mobile));
        code.findViewById(R.id.loginBtn).performClick();
        byCode.pause().stop().destroy();
        Wait.idle(3000);
        assertFalse(App.get().isLogin());
    }

    @Test
    public void registerSetPasswordThenLogIn() throws Exception {
        String mobile = newMobile();
        LoginActivity login = loginFromProfile();
        // Register reuses RegisterActivity, and the title extra tells it which flow to run.
        login.findViewById(R.id.login_register).performClick();
        Intent toRegister = next(login, RegisterActivity.class);
        assertEquals(str(R.string.register), toRegister.getStringExtra("title"));
        RegisterActivity register = open(RegisterActivity.class, toRegister);

        type(register.getWindow().getDecorView(), R.id.loginNum, mobile);
        String sms = requestCode(register.findViewById(R.id.getTestingCode), mobile);
        // A leading "0" turns the code into a wrong one, so nextStep stops with a toast.
        type(register.getWindow().getDecorView(), R.id.testingCode, "0" + sms);
        register.findViewById(R.id.nextStep).performClick();
        waitToast("wrong verification code");
        type(register.getWindow().getDecorView(), R.id.testingCode, sms);
        register.findViewById(R.id.nextStep).performClick();
        // The register answer is asynchronous, so the test waits for the next screen to start
        // before reading it.
        Wait.until(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent toSetting = next(register, SettingPwdActivity.class);
        // Registering already logs the user in, before any password is set, and the mobile passes
        // on to the password screen.
        assertTrue(App.get().isLogin());
        assertEquals(mobile, toSetting.getStringExtra("phone_num"));

        SettingPwdActivity setting = open(SettingPwdActivity.class, toSetting);
        // A five-character password is refused with the too-short toast; the eight-character one
        // below is accepted.
        type(setting.getWindow().getDecorView(), R.id.loginPassword, "12345");
        setting.findViewById(R.id.settingComplete).performClick();
        waitToast(str(R.string.password_too_short));
        type(setting.getWindow().getDecorView(), R.id.loginPassword, "newpass1");
        setting.findViewById(R.id.settingComplete).performClick();
        Wait.until(setting::isFinishing);
        assertEquals(str(R.string.toast_register_success), ShadowToast.getTextOfLatestToast());
        // After the password is set, the screen finishes and opens the profile.
        next(setting, MyInformationActivity.class);

        // log out, then in with the new password
        App.get().setUser(null);
        // Logging out by hand needs both steps: clearing the in-memory user and setting the stored
        // id to 0, the value the app uses for no user.
        SharedPreferencesManager.getManager().setUserId(0);
        LoginActivity again = loginFromProfile();
        View pwd = fragmentView(again, LoginByPwdFragment.class);
        type(pwd, R.id.loginNum, mobile);
        type(pwd, R.id.loginPwd, "newpass1");
        pwd.findViewById(R.id.loginBtn).performClick();
        Wait.until(again::isFinishing);
        assertEquals(mobile, App.get().getLoginUser().getMobile());
    }

    @Test
    public void forgottenPasswordIsResetWithACode() throws Exception {
        String mobile = newMobile();
        serverAccount(mobile, "oldpass1");
        LoginActivity login = loginFromProfile();
        // The forgotten-password link opens the same RegisterActivity, this time with the reset
        // title.
        fragmentView(login, LoginByPwdFragment.class).findViewById(R.id.forgetPwd).performClick();
        Intent toReset = next(login, RegisterActivity.class);
        assertEquals(str(R.string.resetPwd), toReset.getStringExtra("title"));
        RegisterActivity reset = open(RegisterActivity.class, toReset);

        type(reset.getWindow().getDecorView(), R.id.loginNum, mobile);
        String sms = requestCode(reset.findViewById(R.id.getTestingCode), mobile);
        type(reset.getWindow().getDecorView(), R.id.testingCode, sms);
        reset.findViewById(R.id.nextStep).performClick();
        Wait.until(() -> shadowOf(reset).peekNextStartedActivity() != null);
        SettingPwdActivity setting = open(SettingPwdActivity.class, next(reset, SettingPwdActivity.class));
        type(setting.getWindow().getDecorView(), R.id.loginPassword, "newpass2");
        setting.findViewById(R.id.settingComplete).performClick();
        Wait.until(setting::isFinishing);
        assertEquals(str(R.string.toast_reset_pwd_success), ShadowToast.getTextOfLatestToast());

        // Checked against the server directly: after the reset only the new password logs in.
        assertFalse(call(BaseHttpClient.loginByPwd(mobile, BaseHttpClient.Md5("oldpass1"))).getBoolean("result"));
        assertTrue(call(BaseHttpClient.loginByPwd(mobile, BaseHttpClient.Md5("newpass2"))).getBoolean("result"));
    }

    @Test
    public void profileWhenLoggedOut() throws Exception {
        // A logged-out profile shows the login prompt in its header, hides the weiXin row and
        // disables the profile header.
        MyInformationActivity p = profile();
        assertEquals(str(R.string.login_or_register), text(p.getWindow().getDecorView(), R.id.headerLoginBtn));
        assertEquals(View.GONE, p.findViewById(R.id.weiXinLayout).getVisibility());
        assertFalse(p.findViewById(R.id.my_profile_layout).isEnabled());

        // My collection needs a login, so it opens the login screen and shows a hint toast.
        // Offline maps, history and about open without one.
        p.findViewById(R.id.myCollectionLayout).performClick();
        next(p, LoginActivity.class);
        waitToast(str(R.string.toast_message_hint_login));
        p.findViewById(R.id.offLineMap).performClick();
        next(p, OfflineMapActivity.class);
        p.findViewById(R.id.navigationRecord).performClick();
        next(p, MyHistoryActivity.class);
        p.findViewById(R.id.aboutOurs).performClick();
        Intent about = next(p, WebBaseActivity.class);
        WebBaseActivity web = open(WebBaseActivity.class, about);
        // The about page loads exactly the URL it was given in its web_url extra.
        assertEquals(about.getStringExtra("web_url"), shadowOf(web.webView).getLastLoadedUrl());

        // rate app: the market intent when a market is installed, else a message
        p.findViewById(R.id.grade).performClick();
        // With no app able to handle market links, tapping rate starts nothing and shows a failure
        // toast.
        assertNull(shadowOf(p).getNextStartedActivity());
        waitToast(str(R.string.jump_to_app_market_failed));
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        // Registers an activity whose filter accepts VIEW intents with the market scheme, so the
        // second tap finds a handler.
        shadowOf(p.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(p.getPackageManager()).addIntentFilterForActivity(store, market);
        p.findViewById(R.id.grade).performClick();
        Intent rate = shadowOf(p).getNextStartedActivity();
        // The rate intent opens the details page for this app's own package.
        assertEquals("market://details?id=" + p.getPackageName(), rate.getDataString());

        // clear cache: search recents and the http cache go
        SearchRecents.add("tokyo");
        File cached = new File(FileUtils.buildExternalDirectoryPath("http_cache"), "entry");
        // Passes whether the file is created now or was left behind by an earlier test.
        assertTrue(cached.createNewFile() || cached.exists());
        p.findViewById(R.id.clearBuffer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clearing happens only after the dialog is confirmed; the looper is then idled so the
        // posted work and its toast run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitToast(str(R.string.clear_buffer_success));
        assertTrue(SearchRecents.getRecent().isEmpty());
        assertFalse(cached.exists());
    }

    @Test
    public void profileWhenLoggedIn() throws Exception {
        String mobile = newMobile();
        serverAccount(mobile, "secret1");
        logIn(mobile, "secret1");
        MyInformationActivity p = profile();
        assertEquals(mobile, text(p.getWindow().getDecorView(), R.id.headerLoginBtn));
        assertEquals(View.VISIBLE, p.findViewById(R.id.weiXinLayout).getVisibility());

        View header = p.findViewById(R.id.my_profile_layout);
        int before = SharedPreferencesManager.getManager().getProfileBgIndex();
        header.performClick();
        // Each header tap moves the stored background index on by one and wraps at 9, so index 8
        // becomes 0.
        assertEquals((before + 1) % 9, SharedPreferencesManager.getManager().getProfileBgIndex());
        assertTrue(header.getBackground() instanceof BitmapDrawable); // assets image/profile_bg_N.png
        // back on the screen, the stored background shows, not the layout's default
        Drawable shown = profile().findViewById(R.id.my_profile_layout).getBackground();
        assertTrue(shown instanceof BitmapDrawable);
        assertNotSame(p.getDrawable(R.drawable.profile_bg).getConstantState(), shown.getConstantState());

        p.findViewById(R.id.myCollectionLayout).performClick();
        next(p, MyCollectionActivity.class);
    }

    @Test
    public void logOutClearsUserAndBookmarks() throws Exception {
        String mobile = newMobile();
        serverAccount(mobile, "secret1");
        logIn(mobile, "secret1");
        // Two bookmarks exist before logout, so the check below shows that logout removed them.
        BookmarkManager.INSTANCE.addNewBookmark("home", 31.2, 121.4);
        BookmarkManager.INSTANCE.addNewBookmark("work", 31.3, 121.5);

        MyInformationActivity p = profile();
        // When logged in, tapping the photo opens the logout screen, with the mobile passed as the
        // name extra.
        p.findViewById(R.id.photoView).performClick();
        Intent toQuit = next(p, QuitLoginActivity.class);
        assertEquals(mobile, toQuit.getStringExtra("name"));
        QuitLoginActivity quit = open(QuitLoginActivity.class, toQuit);
        assertEquals(mobile, text(quit.getWindow().getDecorView(), R.id.headerLoginBtn));
        quit.findViewById(R.id.tvQuitLogin).performClick();
        // Logout runs only after the dialog's positive button, and the main looper is idled to
        // finish the work it posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Logging out finishes the screen with RESULT_OK, clears the user and the stored id, and
        // empties bookmark category 0.
        assertTrue(quit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quit).getResultCode());
        assertFalse(App.get().isLogin());
        assertEquals(0, SharedPreferencesManager.getManager().getUserId());
        assertEquals(0, BookmarkManager.INSTANCE.getCategory(0).getSize());
        waitToast(str(R.string.toast_message_exit_success));

        // Handing that result to the profile puts the login prompt back in its header.
        shadowOf(p).receiveResult(toQuit, Activity.RESULT_OK, null);
        assertEquals(str(R.string.login_or_register), text(p.getWindow().getDecorView(), R.id.headerLoginBtn));
    }

    @Test
    public void tokenCheckOnStartKeepsValidAndClearsInvalidLogin() throws Exception {
        String mobile = newMobile();
        serverAccount(mobile, "secret1");
        // Logging in stores the user, and its id is kept to look up the stored record later.
        long id = logIn(mobile, "secret1").getId();
        // Clears only the in-memory user, so initUser has to rebuild it from what is stored. The
        // loop after this drains every service started so far, so the next one seen comes from
        // initUser.
        App.get().user = null;
        while (shadowOf(App.get()).getNextStartedService() != null) ;

        // With a valid stored token, initUser logs the user in at once and starts SyncService; the
        // token check with the server finishes later.
        App.get().initUser();
        assertTrue(App.get().isLogin());
        Wait.until(() -> shadowOf(App.get()).peekNextStartedService() != null);
        assertEquals(SyncService.class.getName(), shadowOf(App.get()).getNextStartedService().getComponent().getClassName());
        assertEquals(id, SharedPreferencesManager.getManager().getUserId());
        assertEquals(mobile, App.get().getLoginUser().getMobile());

        // Replacing the stored token makes the server check fail. Logout then happens
        // asynchronously, which is why the test waits for it, and it also clears the stored id.
        User stored = User.getUserByUid(id);
        stored.setToken("expired-token");
        stored.save();
        App.get().initUser();
        Wait.until(() -> !App.get().isLogin());
        assertEquals(0, SharedPreferencesManager.getManager().getUserId());
    }
}
