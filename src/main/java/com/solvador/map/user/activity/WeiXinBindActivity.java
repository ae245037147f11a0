/*
 * Links a WeiXin account to a phone number and signs the user in. The account's open id, union id,
 * nickname, avatar URL and type arrive in the launching Intent. The user picks an area, types a
 * number and asks for a verification code: every number edit empties the code field and re-checks
 * whether the send button may be clicked, and a 60-second TimeCount locks the button after each
 * send. Both network calls are subscribed on the io scheduler, parse JSON inside map and deliver
 * to the main thread, where the progress dialog is closed. The bind parser writes errorMessage on
 * the io side and onNext reads it; on success the User, with the WeiXin account attached, is
 * stored in App and MyInformationActivity replaces this screen.
 */
package com.solvador.map.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.db.entity.User;
import com.solvador.map.db.entity.WeiXinUser;
import com.solvador.map.user.view.LoginAreaChoosePopupWindow;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.TimerUtil;
import com.solvador.map.util.WeiXinUtil;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.DialogUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The activity itself handles clicks on its own buttons, while the area popup reports to the
 * separate onClickListener field.
 */
public class WeiXinBindActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.loginNum)
    EditText loginNum;
    @InjectView(R.id.getTestingCode)
    TextView getTestingCode;
    @InjectView(R.id.nextStep)
    TextView nextStep;
    @InjectView(R.id.testingCode)
    EditText testingCode;
    @InjectView(R.id.deleteNum)
    ImageView deleteNum;
    @InjectView(R.id.deleteCode)
    ImageView deleteCode;
    @InjectView(R.id.chooseAreaText)
    TextView chooseAreaText;

    /**
     * A new popup is built on every showAreaChoosePopup call, and the area listener dismisses the
     * one shown last.
     */
    private LoginAreaChoosePopupWindow areaChoosePopWin;
    /**
     * Created in initView; it must exist before the send button is clicked, because onClick starts
     * it and mHandler cancels it.
     */
    private TimeCount time;
    /**
     * Stays null until a non-default area is picked. It is read only when phoneArea is non-zero,
     * and every choice that makes phoneArea non-zero also sets it.
     */
    private String areaPrefix;
    /**
     * openId, unionId, type, nickName and headUrl come from the Intent and are passed unchanged to
     * the bind request; nickName, headUrl and the ids also go into the WeiXinUser.
     */
    private String openId;
    private String unionId;
    private int type;
    private String nickName;
    private String headUrl;
    /**
     * Area code: 0 sends the typed digits alone, any other value prepends areaPrefix. Like the area
     * label and areaPrefix, it belongs to this screen.
     */
    private int phoneArea = 0;
    /**
     * Set when the server answers with result false, or to the generic failure text when the answer
     * cannot be read. It is read on the main thread when no User could be built.
     */
    private String errorMessage;
    /**
     * The only what value mHandler handles; TimeCount sends it on every tick.
     */
    private static final int HANDLE_FRAGMENT_NULL = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wei_xin_bind);
        // Must come after setContentView, since the views are looked up in that layout, and before
        // initView, which uses them.
        ButterKnife.inject(this);
        initView();
    }

    public void initView() {
        setupActionBar(true);
        setTitle(getString(R.string.weixin_bind));
        // Missing string extras come back as null; a missing type falls back to
        // WeiXinUtil.TYPE_WEIXIN.
        nickName = getIntent().getStringExtra("nickName");
        headUrl = getIntent().getStringExtra("headUrl");
        openId = getIntent().getStringExtra("openId");
        unionId = getIntent().getStringExtra("unionId");
        type = getIntent().getIntExtra("type", WeiXinUtil.TYPE_WEIXIN);
        initLoginNum();
        initTestingCode();
        getTestingCode.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        deleteNum.setOnClickListener(this);
        deleteCode.setOnClickListener(this);
        chooseAreaText.setOnClickListener(this);
        // A 60000 ms countdown with a 1000 ms step, so the label counts down once a second for a
        // minute before onFinish runs.
        time = new TimeCount(60000, 1000);
    }

    /**
     * Sets the phone keypad and length limit, and adds watchers that keep the clear icon and the
     * send button in step with the text.
     */
    public void initLoginNum() {
        // An 11-digit limit matches the default area (phoneArea 0). The area picker replaces
        // this filter.
        loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        loginNum.setInputType(InputType.TYPE_CLASS_PHONE);
        loginNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit, including one that empties the field, clears the code field, so a code
                // typed for an earlier number is never sent with a new one.
                if (loginNum.getText().length() > 0) {
                    deleteNum.setVisibility(View.VISIBLE);
                    testingCode.setText("");
                } else {
                    deleteNum.setVisibility(View.GONE);
                    testingCode.setText("");
                }
                // Runs after every change so the send button follows whether the current text
                // passes DensityUtil's check for the current phoneArea.
                updateTestCodeButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        loginNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The clear icon shows only while the field has focus and holds text; losing focus
                // always hides it.
                if (hasFocus) {
                    if (loginNum.getText().length() > 0) {
                        deleteNum.setVisibility(View.VISIBLE);
                    } else {
                        deleteNum.setVisibility(View.GONE);
                    }
                } else {
                    deleteNum.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same clear-icon handling as the number field, but edits here leave the number and the send
     * button untouched.
     */
    public void initTestingCode() {
        testingCode.setInputType(InputType.TYPE_CLASS_PHONE);
        testingCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (testingCode.getText().length() > 0) {
                    deleteCode.setVisibility(View.VISIBLE);
                } else {
                    deleteCode.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        testingCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (testingCode.getText().length() > 0) {
                        deleteCode.setVisibility(View.VISIBLE);
                    } else {
                        deleteCode.setVisibility(View.GONE);
                    }
                } else {
                    deleteCode.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Centres the popup over area_choose_layout. areaChoosePopWin is assigned before any tap can
     * reach onClickListener, which needs it to dismiss the popup.
     */
    public void showAreaChoosePopup() {
        areaChoosePopWin = new LoginAreaChoosePopupWindow(WeiXinBindActivity.this, onClickListener);
        areaChoosePopWin.showAtLocation(findViewById(R.id.area_choose_layout), Gravity.CENTER, 0, 0);
    }

    /**
     * Each area sets a matching label, hint length, length filter, phoneArea and prefix. These
     * must change together, because requestAuthCode relies on the phoneArea/areaPrefix pair. Hong
     * Kong with "12345678" is sent as "852-12345678".
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // Choosing mainland restores the defaults that initLoginNum set: an 11-digit
                // limit, phoneArea 0 and an empty prefix.
                case R.id.area_china:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_china_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 11));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    phoneArea = 0;
                    areaPrefix = "";
                    break;
                case R.id.area_hong_kong:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_hong_kong_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 8));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    phoneArea = 2;
                    areaPrefix = "852-";
                    break;
                case R.id.area_macao:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_macao_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 8));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    phoneArea = 3;
                    areaPrefix = "853-";
                    break;
                case R.id.area_tai_wan:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_tai_wan_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 9));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                    phoneArea = 4;
                    areaPrefix = "886-";
                    break;
                case R.id.area_thailand:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_thailand_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 10));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    phoneArea = 5;
                    areaPrefix = "66-";
                    break;
                case R.id.area_america:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_america_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 10));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    phoneArea = 1;
                    areaPrefix = "001-";
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chooseAreaText:
                showAreaChoosePopup();
                break;
            case R.id.deleteNum:
                // Setting empty text also fires the number watcher, which empties the code field
                // and re-checks the send button.
                loginNum.setText("");
                deleteNum.setVisibility(View.GONE);
                break;
            case R.id.getTestingCode:
                InputHelper.hideSoftInput(loginNum);
                requestAuthCode();
                // The countdown starts when the request is sent, not when it succeeds, so a failed
                // send still locks the button for the full minute.
                time.start();
                break;
            case R.id.deleteCode:
                testingCode.setText("");
                deleteCode.setVisibility(View.GONE);
                break;
            case R.id.nextStep:
                // Only emptiness is checked here. The bind request names the number the code was
                // sent to, with the area prefix as requestAuthCode adds it.
                if (loginNum.getText().length() != 0 && testingCode.getText().length() != 0) {
                    // Example: phoneArea 3 with "12345678" gives "853-12345678"; with phoneArea 0
                    // the digits are sent alone.
                    String phoneNum = phoneArea == 0 ? loginNum.getText().toString() : areaPrefix + loginNum.getText().toString();
                    String testCode = testingCode.getText().toString();
                    weiXinBindAndLogin(phoneNum, testCode, nickName, headUrl, openId, unionId, type);
                } else {
                    // The message says the phone number and verification code may not be empty.
                    App.get().showMessage("手机号码和验证码不允许为空");
                }
                break;
        }
    }

    /**
     * The button is clickable only when DensityUtil accepts the text for the current phoneArea.
     * ring_2dip_white marks it enabled and ring_5dip_tab_bg_color marks it disabled.
     */
    public void updateTestCodeButton() {
        if (DensityUtil.isPhoneNumber(loginNum.getText().toString(), phoneArea)) {
            getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_2dip_white));
            getTestingCode.setClickable(true);
        } else {
            getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
            getTestingCode.setClickable(false);
        }
    }

    /**
     * Drives the resend lock: onTick greys out the button and shows the seconds left, and onFinish
     * brings it back with the restart label.
     */
    class TimeCount extends TimerUtil {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {// 计时完毕时触发
            if (this != null) {
                // Restores the restart text and the enabled look and makes the button clickable
                // without re-checking the typed number.
                getTestingCode.setText(getString(R.string.get_testing_code_restart));
                getTestingCode.setClickable(true);
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_2dip_white));
            }
        }

        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick first asks mHandler whether the activity is finishing, so the countdown is
            // cancelled once the screen closes.
            mHandler.sendEmptyMessage(HANDLE_FRAGMENT_NULL);
            if (this != null) {
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
                getTestingCode.setClickable(false);
                // Integer division drops the remainder; for example, 42750 ms remaining shows as
                // 42.
                getTestingCode.setText("(" + millisUntilFinished / 1000 + ") 秒后可重发");
            }
        }
    }

    /**
     * Built on the thread that creates the activity. For HANDLE_FRAGMENT_NULL it cancels the
     * countdown once finish has been called, and it ignores any other message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_FRAGMENT_NULL:
                    if (isFinishing()) {
                        time.cancel();
                    }
                    break;
            }
        }
    };

    /**
     * Sends the verification code to the typed number. Mainland numbers (phoneArea 0) go bare,
     * and other areas as prefix plus digits, for example "66-0812345678".
     */
    public void requestAuthCode() {
        // areaPrefix holds only the prefix, so a resend does not append the number twice
        String mobile;
        if (phoneArea == 0) {
            mobile = loginNum.getText().toString();
        } else {
            mobile = areaPrefix + loginNum.getText().toString();
        }
        // Closed in both onNext and onError, so the dialog goes away whether the call answers or
        // fails.
        DialogUtils.showProgressDialog(this);
        Call call = BaseHttpClient.sendVerifyCode(mobile);
        // NetSubscribe wraps the OkHttp Call. Subscription and map run on the io scheduler, and
        // only the Subscriber runs on the main thread.
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                        } catch (JSONException e) {
                            // A parse failure is only logged, and the null object is then passed
                            // to JsonUtil.
                            e.printStackTrace();
                        }
                        return JsonUtil.getBooleanValue("result", jsonObject);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport failure closes the dialog without a message, and the
                        // countdown already started keeps running.
                        DialogUtils.closeProgressDialog();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        DialogUtils.closeProgressDialog();
                        // Only a false result is reported; on success nothing is shown and the
                        // countdown continues.
                        if (!aBoolean) {
                            App.get().showMessage(getString(R.string.get_author_code_file));
                        }
                    }
                });
    }

    /**
     * Sends the number, the code and the WeiXin fields in one request, then builds a User from the
     * server's data node when result is true.
     */
    public void weiXinBindAndLogin(String mobile, String verifyCode, String nickName, String headUrl, String openId, String unionId, int type) {
        DialogUtils.showProgressDialog(this);
        Call call = BaseHttpClient.bindWeiXinAndSignIn(mobile, verifyCode, nickName, headUrl, openId, unionId, type);
        Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, User>() {
                    @Override
                    public User call(String s) {
                        JSONObject jsonObject;
                        User user = null;
                        try {
                            jsonObject = new JSONObject(s);
                            if (JsonUtil.getBooleanValue("result", jsonObject)) {
                                // When result is true a data node is required; if it is missing,
                                // JSONException sends control to the generic failure below.
                                JSONObject userNode = jsonObject.getJSONObject("data");
                                user = new User(userNode);
                            } else {
                                // When result is false, the server's error.message text is kept in
                                // errorMessage for onNext to show.
                                JSONObject errorNode = jsonObject.getJSONObject("error");
                                errorMessage = errorNode.getString("message");
                            }
                        } catch (JSONException e) {
                            // On malformed JSON or missing nodes the User stays null, and the
                            // generic failure text is shown.
                            e.printStackTrace();
                            errorMessage = getString(R.string.weixin_bind_failed);
                        }
                        return user;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        DialogUtils.closeProgressDialog();
                        // Network or stream errors show the generic failure text, not
                        // errorMessage.
                        App.get().showMessage(getString(R.string.weixin_bind_failed));
                    }

                    @Override
                    public void onNext(User user) {
                        DialogUtils.closeProgressDialog();
                        if (user != null) {
                            // Pairs the profile number returned by the server with the avatar,
                            // nickname and ids this screen received.
                            WeiXinUser weiXinUser = new WeiXinUser(user.getProfileNo(), headUrl, nickName, openId, unionId);
                            loginSuccess(user, weiXinUser);
                        } else {
                            App.get().showMessage(errorMessage);
                        }
                    }
                });
    }

    /**
     * Attaches the WeiXinUser before the User is handed to App, then opens MyInformationActivity
     * and finishes this screen so Back does not return to the bind form.
     */
    public void loginSuccess(User user, WeiXinUser weiXinUser) {
        App.get().showMessage(getString(R.string.login_success));
        user.setThirdUser(weiXinUser);
        App.get().setUser(user);
        startActivity(new Intent(this, MyInformationActivity.class));
        finish();
    }
}
