/*
 * A screen where the user picks a phone area, types a number, asks the server for a verification
 * code and then sends that code either to register or to reset a password, chosen by the "title"
 * extra. The area popup sets phoneArea, the number's length cap and the hint, and it clears
 * phoneNum. Each edit to the number re-checks whether the code button may be enabled.
 * requestAuthCode builds phoneNum and starts a 60-second TimeCount. registerORforgetPwd sends the
 * stored phoneNum with the typed code, and on success passes the returned user on to
 * SettingPwdActivity.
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
import com.solvador.map.user.view.LoginAreaChoosePopupWindow;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.TimerUtil;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.DialogUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Area index from 0 to 5, set by onClickListener. It is passed to DensityUtil.isPhoneNumber,
     * and any value other than 0 makes requestAuthCode add the area prefix to the number.
     */
    public  int phoneArea  = 0;
    /**
     * Message code that the countdown posts on every tick; mHandler answers it by cancelling the
     * timer once the activity is finishing.
     */
    public static final int HANDLE_FRAGMENT_NULL = 0;
    /**
     * Replaced each time showAreaChoosePopup runs; the area handlers dismiss the most recent
     * instance.
     */
    private LoginAreaChoosePopupWindow areaChoosePopWin;
    /**
     * Read from the "title" extra. It is compared with the resetPwd string to choose the request
     * and is passed on to SettingPwdActivity.
     */
    private String       title;
    private String       phoneNum;
    /**
     * Written inside the map step on the io thread and read in onNext on the main thread. It holds
     * either the server's error message or a fallback text.
     */
    private String       errorMessage;
    /**
     * Created in initView and restarted on every code request.
     */
    private TimeCount    time;
    // The register or reset request, dropped in onDestroy so no answer reaches a closed screen
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @InjectView(R.id.loginNum)
    EditText   loginNum;
    @InjectView(R.id.getTestingCode)
    TextView   getTestingCode;
    @InjectView(R.id.nextStep)
    TextView   nextStep;
    @InjectView(R.id.testingCode)
    EditText   testingCode;
    @InjectView(R.id.deleteNum)
    ImageView  deleteNum;
    @InjectView(R.id.deleteCode)
    ImageView  deleteCode;
    @InjectView(R.id.chooseAreaText)
    TextView   chooseAreaText;


    /**
     * Handles the area items in the popup. Each item dismisses the popup, shows its area code, and
     * sets the hint and maximum length to 11, 10, 8, 8, 9 or 10 digits for phoneArea 0 to 5. Each
     * new filter array replaces the old cap. The number field was already cleared when the popup
     * opened, so the new cap applies to fresh input.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.area_china:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_china_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 11));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    phoneArea = 0;
                    // Only requestAuthCode sets phoneNum again, so after an area change it stays
                    // empty until a code is requested for the new area.
                    phoneNum = "";
                    break;
                case R.id.area_america:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_america_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 10));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    phoneArea = 1;
                    phoneNum = "";
                    break;
                case R.id.area_hong_kong:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_hong_kong_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 8));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    phoneArea = 2;
                    phoneNum = "";
                    break;
                case R.id.area_macao:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_macao_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 8));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    phoneArea = 3;
                    phoneNum = "";
                    break;
                case R.id.area_tai_wan:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_tai_wan_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 9));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                    phoneArea = 4;
                    phoneNum = "";
                    break;
                case R.id.area_thailand:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_thailand_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 10));
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    phoneArea = 5;
                    phoneNum = "";
                    break;
            }
        }
    };


    /**
     * Created with the default constructor in a field initializer, so it handles messages on the
     * thread that builds the activity.
     */
    Handler                      mHandler                 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_FRAGMENT_NULL:
                    // The check runs once per tick, so the countdown is cancelled at the first
                    // tick after the activity starts finishing.
                    if (isFinishing()) {
                        time.cancel();

                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // The views must be bound before initView, because initView registers listeners on them.
        ButterKnife.inject(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    public void initView() {
        setupActionBar(true);
        // This mode decides which request registerORforgetPwd sends, and it is forwarded with the
        // user to the next screen.
        title = getIntent().getStringExtra("title");
        setTitle(title);
        initLoginNum();
        initTestingCode();
        getTestingCode.setOnClickListener(this);
        nextStep.setOnClickListener(this);
        deleteNum.setOnClickListener(this);
        deleteCode.setOnClickListener(this);
        chooseAreaText.setOnClickListener(this);
        // 60000 ms in 1000 ms steps, so the button label counts down from about 60 seconds.
        time = new TimeCount(60000, 1000);
    }


    public void initLoginNum() {
        // The default cap of 11 matches the initial area, phoneArea 0.
        loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        loginNum.setInputType(InputType.TYPE_CLASS_PHONE);
        loginNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any change to the number empties the code field, so a code typed for one number
                // is never sent with another. Both branches clear the code; only the visibility of
                // the clear icon differs.
                if (loginNum.getText().length() > 0) {
                    deleteNum.setVisibility(View.VISIBLE);
                    testingCode.setText("");
                } else {
                    deleteNum.setVisibility(View.GONE);
                    testingCode.setText("");
                }

                // The button state is recomputed on every keystroke, so it follows the current
                // text and phoneArea.
                updateTestCodeButton();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The clear icon shows only while the field has focus and holds text.
        loginNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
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
     * Works like initLoginNum but for the code field: it sets no length cap and does not touch the
     * request button.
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
     * A new popup is built on every opening, with onClickListener handling its area items.
     */
    public void showAreaChoosePopup() {
        areaChoosePopWin = new LoginAreaChoosePopupWindow(RegisterActivity.this, onClickListener);
        //设置layout在PopupWindow中显示的位置
        areaChoosePopWin.showAtLocation(findViewById(R.id.area_choose_layout), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chooseAreaText:
                // Clearing the number fires the text watcher, which also empties the code. The
                // button is then disabled explicitly so no request can be made while the area is
                // being changed.
                InputHelper.hideSoftInput(loginNum);
                loginNum.setText("");
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
                getTestingCode.setClickable(false);
                showAreaChoosePopup();
                break;
            case R.id.deleteNum:
                loginNum.setText("");
                deleteNum.setVisibility(View.GONE);
                break;
            case R.id.getTestingCode:
                InputHelper.hideSoftInput(loginNum);
                // The countdown starts as soon as the request is sent, not when it succeeds, so
                // the button stays locked for the full 60 seconds even after a failed request.
                requestAuthCode();
                time.start();
                break;
            case R.id.deleteCode:
                testingCode.setText("");
                deleteCode.setVisibility(View.GONE);
                break;
            case R.id.nextStep:
                // Uses phoneNum as requestAuthCode last stored it, not the number currently in the
                // field.
                registerORforgetPwd();
                break;
        }

    }

    /**
     * Builds phoneNum from the area and the typed number, then asks the server to send a code. The
     * reply is parsed on the io thread, and only a false "result" produces a message on the main
     * thread. This subscription is not added to subscriptions.
     */
    public void requestAuthCode() {
        if (phoneArea == 0) {
            phoneNum = loginNum.getText().toString();
        } else {
            // Outside area 0, the first character of the area text is dropped and the rest is
            // joined to the number with a hyphen. For example, area text "+12" and input "3456"
            // give "12-3456".
            String code = chooseAreaText.getText().toString();
            phoneNum = code.substring(1, code.length()) + "-" + loginNum.getText().toString();
        }
        DialogUtils.showProgressDialog(this);
        Call call = BaseHttpClient.sendVerifyCode(phoneNum);
        rx.Observable.create(new NetSubscribe(call)).subscribeOn(Schedulers.io()).
                map(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        // If the reply is not valid JSON, jsonObject stays null and that null is
                        // what JsonUtil.getBooleanValue receives.
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return JsonUtil.getBooleanValue("result", jsonObject);
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A network error only closes the dialog; no message is shown.
                DialogUtils.closeProgressDialog();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                DialogUtils.closeProgressDialog();

                if (!aBoolean) {
                    App.get().showMessage(getString(R.string.get_author_code_file));
                }

            }
        });
    }

    /**
     * Sends phoneNum and the typed code to the reset endpoint when title equals the resetPwd
     * string, and to the register endpoint otherwise. A reply whose "result" is true is turned
     * into a User from its "data" node and handed to setPassword.
     */
    public void registerORforgetPwd() {
        DialogUtils.showProgressDialog(this);
        Call call;
        if (title.equals(getString(R.string.resetPwd))) {
            call = BaseHttpClient.forgetPass(phoneNum, testingCode.getText().toString());
        } else {
            call = BaseHttpClient.userRegister(phoneNum, testingCode.getText().toString());
        }
        subscriptions.add(rx.Observable.create(new NetSubscribe(call)).subscribeOn(Schedulers.io()).
                map(new Func1<String, User>() {
                    @Override
                    public User call(String s) {
                        User user = null;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            boolean result = JsonUtil.getBooleanValue("result", jsonObject);
                            if (result) {
                                JSONObject userNode = jsonObject.getJSONObject("data");
                                user = new User(userNode);
                            } else {
                                // When "result" is false, user stays null and the message from the
                                // "error" node is kept for onNext to show.
                                JSONObject errorNode = jsonObject.getJSONObject("error");
                                errorMessage = errorNode.getString("message");
                            }
                        } catch (JSONException e) {
                            // On a parse failure the user stays null, and the register or reset
                            // failure text is shown.
                            e.printStackTrace();
                            errorMessage = getString(title.equals(getString(R.string.resetPwd)) ? R.string.toast_reset_pwd_failed : R.string.toast_register_failed);
                        }
                        return user;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A network error only closes the dialog, with no message.
                DialogUtils.closeProgressDialog();
            }

            @Override
            public void onNext(User user) {
                DialogUtils.closeProgressDialog();
                // A null user means failure; the map step set errorMessage before onNext runs.
                if (user != null) {
                    setPassword(user);
                } else {
                    App.get().showMessage(errorMessage);
                }
            }
        }));
    }

    /**
     * Stores the user app-wide, then opens SettingPwdActivity with the mode title, the phoneNum
     * that was sent and the user's profile number, which that screen sends along with the new
     * password. This activity stays open behind it.
     */
    public void setPassword(User user) {
        App.get().setUser(user);
        Intent i = new Intent(this, SettingPwdActivity.class);
        i.putExtra("title", title);
        i.putExtra("phone_num", phoneNum);
        i.putExtra("profile_num", user.getProfileNo());
        startActivity(i);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Enables the code button only when DensityUtil.isPhoneNumber accepts the text for the current
     * phoneArea. The background changes with the state in both branches.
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
     * Countdown that keeps the code button disabled and shows the remaining seconds while it runs.
     * When it finishes, the button is enabled again with the restart text.
     */
    class TimeCount extends TimerUtil {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            if (RegisterActivity.this != null) {
                getTestingCode.setText(getString(R.string.get_testing_code_restart));
                getTestingCode.setClickable(true);
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_2dip_white));
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            // Posts the tick message first, so mHandler can cancel the timer once the activity is
            // finishing.
            mHandler.sendEmptyMessage(HANDLE_FRAGMENT_NULL);
            if (RegisterActivity.this != null) {
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
                getTestingCode.setClickable(false);
                // millisUntilFinished / 1000 is integer division, so 59500 ms shows as 59.
                getTestingCode.setText("(" + millisUntilFinished / 1000 + ") 秒后可重发");
            }
        }

    }
}
