/*
 * Runs a passwordless sign-in screen: the user picks a calling area, types a phone number,
 * requests an SMS code and logs in with that code. The code button is clickable only while the
 * number is valid for the chosen area, and a 60-second countdown disables it after each request.
 * requestAuthCode builds and stores phoneNum, and loginWithAuthorCode sends that stored number
 * with the typed code. After a successful login, weiXinIsBind looks up a WeiXin binding for the
 * profile, and then the activity finishes with RESULT_OK. The three requests run on the IO
 * scheduler, report back on the main thread, and share errorMessage and the subscription set.
 */
package com.solvador.map.user.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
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
import rx.subscriptions.CompositeSubscription;

/**
 * 免密登录弹出页面
 */
public class LoginNoPwdFragment extends Fragment implements View.OnClickListener {

    private EditText loginNum, testingCode;
    private TextView getTestingCode, loginBtn, chooseAreaText;
    private ImageView deleteNum, deleteCode, weiXinLoginBtn;
    /**
     * A new popup is created each time the area label is tapped, and the area listener dismisses
     * it once a choice is made.
     */
    private LoginAreaChoosePopupWindow areaChoosePopWin;//区域选择弹出框
    private TimeCount time;
    /**
     * Message code sent on every countdown tick, so that the handler can stop the timer once the
     * fragment has lost its activity.
     */
    private static final int HANDLE_FRAGMENT_NULL = 0x00;
    /**
     * Written on the IO thread by the response parsers and read on the main thread, where it is
     * shown when login returns no user.
     */
    private String errorMessage;
    // The code, login and bind-check requests, dropped with the view so no answer reaches a
    // detached fragment
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Passed to DensityUtil.isPhoneNumber to validate the number. Any value other than 0 makes
     * requestAuthCode prefix the number with the area code.
     */
    private int phoneArea = 0;//0标识国内手机号，1美国，2香港，3澳门，4台湾，5泰国

    /**
     * Finds the views and routes their clicks to this fragment's onClick. It also sets up both
     * text fields and creates the countdown used after each code request.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.login_with_no_pwd_layout, container, false);

        getTestingCode = (TextView) view.findViewById(R.id.getTestingCode);
        loginNum = (EditText) view.findViewById(R.id.loginNum);
        testingCode = (EditText) view.findViewById(R.id.testingCode);
        loginBtn = (TextView) view.findViewById(R.id.loginBtn);
        deleteNum = (ImageView) view.findViewById(R.id.deleteNum);
        deleteCode = (ImageView) view.findViewById(R.id.deleteCode);
        chooseAreaText = (TextView) view.findViewById(R.id.chooseAreaText);
        weiXinLoginBtn = (ImageView) view.findViewById(R.id.weiXinLoginBtn);

        getTestingCode.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        deleteNum.setOnClickListener(this);
        deleteCode.setOnClickListener(this);
        chooseAreaText.setOnClickListener(this);
        weiXinLoginBtn.setOnClickListener(this);
        initLoginNum();
        initTestingCode();
        // setOnClickListener made the code button clickable; it waits for a valid number
        updateTestCodeButton();

        // 60000 ms in total with a tick every 1000 ms, so the button counts down about sixty
        // seconds before it can send again.
        time = new TimeCount(60000, 1000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() unsubscribes any pending request but keeps the set usable, so a recreated view
        // can add new requests to it.
        subscriptions.clear();
    }

    //区域选择弹出框事件监听
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.area_china:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_china_num));
                    loginNum.setHint(getString(R.string.hint_login_num, 11));
                    // setFilters replaces the whole filter array, so only the new length limit
                    // stays in force.
                    loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    phoneArea = 0;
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
     * Sets up the number field for the default area, whose 11-digit limit matches phoneArea 0.
     */
    public void initLoginNum() {
        loginNum.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        loginNum.setInputType(InputType.TYPE_CLASS_PHONE);
        loginNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (loginNum.getText().length() > 0) {
                    deleteNum.setVisibility(View.VISIBLE);
                    // Any edit of the number also empties the code field, so a code typed for one
                    // number is not left beside another. Emptying it fires the code field's
                    // watcher, which hides deleteCode.
                    testingCode.setText("");
                } else {
                    deleteNum.setVisibility(View.GONE);
                    testingCode.setText("");
                }
                // Runs on every keystroke, so the button turns clickable as soon as the number
                // becomes valid and turns off again when it stops being valid.
                updateTestCodeButton();//判断按钮样式
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        loginNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the delete icon follows the field's content, and when focus leaves the
                // icon is always hidden.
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
        InputHelper.showSoftInput(loginNum);
    }

    /**
     * Gives the code field a phone keypad and the same delete-icon handling as the number field.
     * This field has no length limit.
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

    public void showAreaChoosePopup() {
        // Uses the shared area listener. showAtLocation with Gravity.CENTER and zero offsets
        // centres the popup in the window that holds area_choose_layout.
        areaChoosePopWin = new LoginAreaChoosePopupWindow(getActivity(), onClickListener);
        //显示窗口
        areaChoosePopWin.showAtLocation(view.findViewById(R.id.area_choose_layout),
                Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chooseAreaText:
                // Before the popup opens, the number is cleared and the code button is disabled,
                // so it stays off until a number valid for the new area is typed.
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
                // The countdown starts as soon as the request is sent, whatever the server
                // answers, and each tick keeps the button disabled.
                requestAuthCode();//点击获取验证码
                time.start();
                break;
            case R.id.deleteCode:
                testingCode.setText("");
                deleteCode.setVisibility(View.GONE);
                break;
            case R.id.loginBtn:
                loginWithAuthorCode();
                break;
            case R.id.weiXinLoginBtn:
                WeiXinUtil.getInstance().registerWeiXin(getActivity(), null);
                break;
        }
    }

    //判断按钮与输入框是否有手机号
    public void updateTestCodeButton() {
        // Validity depends on both the digits and the area index, so changing the area can change
        // the result for the same text.
        if (DensityUtil.isPhoneNumber(loginNum.getText().toString(), phoneArea)) {
            getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_2dip_white));
            getTestingCode.setClickable(true);
        } else {
            getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
            getTestingCode.setClickable(false);
        }
    }

    /**
     * Countdown between code requests. It disables the button while it runs and hands the button
     * back to the validity check when it ends.
     */
    class TimeCount extends TimerUtil {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程
            // Posted before the activity check, so the handler can cancel the timer even on a tick
            // where the views are no longer updated.
            mHandler.sendEmptyMessage(HANDLE_FRAGMENT_NULL);
            if (getActivity() != null) {
                // Typing a valid number during the countdown re-enables the button through
                // updateTestCodeButton. This tick turns it off again within a second.
                getTestingCode.setBackground(getResources().getDrawable(R.drawable.ring_5dip_tab_bg_color));
                getTestingCode.setClickable(false);
                // Integer division of the remaining milliseconds, so 42900 ms left shows "(42)
                // 秒后可重发".
                getTestingCode.setText("(" + millisUntilFinished / 1000 + ") 秒后可重发");
            }
        }

        @Override
        public void onFinish() {//计时完毕时触发
            if (getActivity() != null) {
                // Restores the button's normal text once the countdown ends.
                getTestingCode.setText(getString(R.string.get_testing_code_restart));
                // Clickable again only if the number now in the field is valid
                updateTestCodeButton();
            }
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that constructs the fragment. Its
     * only job is to stop the countdown after the fragment is detached.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_FRAGMENT_NULL:
                    if (getActivity() == null) {
                        time.cancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private String phoneNum;
    private View view;

    /**
     * Builds the number to send from the selected area and the typed digits, stores it in phoneNum
     * for the later login, and sends the code request. A blocking progress dialog stays up until
     * the answer comes back.
     */
    public void requestAuthCode() {
        //点击按钮时
        //1.发送请求获取验证码
        if (phoneArea == 0) {
            phoneNum = loginNum.getText().toString();
        } else {
            // Drops the label's first character and joins the rest to the digits with a dash. For
            // example, a label of "+66" and digits 812345678 give "66-812345678".
            String code = chooseAreaText.getText().toString();
            code = code.substring(1, code.length());
            phoneNum = code + "-" + loginNum.getText().toString();
        }
        DialogUtils.showProgressDialog(getActivity());
        Call call = BaseHttpClient.sendVerifyCode(phoneNum);
        subscriptions.add(Observable.create(new NetSubscribe(call)).
                subscribeOn(Schedulers.io()).map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String s) {
                // Logs the raw response body from the code request.
                Log.e("getAuthorCoder--", s);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //2.获取验证码后显示验证码返回成功，等待返回的短信，否则显示失败，验证码重新发送
                return JsonUtil.getBooleanValue("result", jsonObject);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // A network failure only closes the dialog, with no message shown. The countdown
                // started by the click keeps running.
                DialogUtils.closeProgressDialog();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                DialogUtils.closeProgressDialog();
                // Only a false "result" shows the failure message; on success the user waits for
                // the SMS.
                if (!aBoolean) {
                    App.get().showMessage(getString(R.string.get_author_code_file));
                }
            }
        }));
    }

    /**
     * Sends the phoneNum stored by the last requestAuthCode, not the text now in the number field,
     * together with the typed code.
     */
    public void loginWithAuthorCode() {
        //输入验证码登录
        DialogUtils.showProgressDialog(getActivity());
        Call call = BaseHttpClient.loginByAuthorCode(phoneNum, testingCode.getText().toString());
        subscriptions.add(Observable.create(new NetSubscribe(call)).
                subscribeOn(Schedulers.io()).map(new Func1<String, User>() {
            @Override
            public User call(String s) {
                JSONObject jsonObject = null;
                User user = null;
                try {
                    // A true "result" builds the User from "data". Otherwise the server's error
                    // message is saved for the main thread to show.
                    jsonObject = new JSONObject(s);
                    //3.若显示失败，则重新输入验证码
                    if (JsonUtil.getBooleanValue("result", jsonObject)) {
                        JSONObject userNode = jsonObject.getJSONObject("data");
                        user = new User(userNode);
                    } else {
                        JSONObject errorNode = jsonObject.getJSONObject("error");
                        errorMessage = errorNode.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Null here means the login failed, and onNext then shows errorMessage.
                return user;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                DialogUtils.closeProgressDialog();
            }

            @Override
            public void onNext(User user) {
                // On success the progress dialog stays open, and weiXinIsBind closes it when the
                // binding answer or an error arrives.
                if (user != null) {
                    //登录成功后检查是否已绑定微信
                    weiXinIsBind(user);
                } else {
                    DialogUtils.closeProgressDialog();
                    App.get().showMessage(errorMessage);
                }
            }
        }));
    }

    //是否绑定微信
    public void weiXinIsBind(final User loggedInUser) {
        //weiXinId存不存在
        Call call = BaseHttpClient.verificationWeiXinIsBind(loggedInUser.getProfileNo());
        // Second request, made with the profile number from the login. It decides which user
        // object is stored and whether the success path in loginSuccess runs.
        subscriptions.add(Observable.create(new NetSubscribe(call)).
                subscribeOn(Schedulers.io()).map(new Func1<String, User>() {
            @Override
            public User call(String s) {
                JSONObject jsonObject = null;
                User user = null;
                // Cleared at the start of each binding check. This answer's failure branch writes
                // it again, but nothing in this chain shows it.
                errorMessage = null;
                try {
                    jsonObject = new JSONObject(s);
                    if (JsonUtil.getBooleanValue("result", jsonObject)) {
                        // Unlike the login parser, this path checks for a null "data" object. A
                        // reply with no user data therefore reaches the unbound branch instead of
                        // building a User.
                        JSONObject userNode = JsonUtil.getObjectValue("data",jsonObject);
                        if(userNode != null){
                            user = new User(userNode);
                        }
                    } else {
                        JSONObject errorNode = jsonObject.getJSONObject("error");
                        errorMessage = errorNode.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return user;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                DialogUtils.closeProgressDialog();
            }

            @Override
            public void onNext(User user) {
                // The dialog left open by the login step is closed here in both branches.
                DialogUtils.closeProgressDialog();
                //not empty, 说明已绑定
                if (user != null) {
                    loginSuccess(user);
                } else {
                    // With no bound account, the user from the login step is stored and the
                    // activity finishes with RESULT_OK. No success message or exit animation is
                    // used in this branch.
                    App.get().setUser(loggedInUser);
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            }
        }));
    }

    /**
     * Completes a login that has a bound account: it shows the success message, stores the user
     * and saves its WeiXin user when one is present.
     */
    public void loginSuccess(User user) {
        App.get().showMessage(getActivity().getString(R.string.login_success));
        App.get().setUser(user);
        if (user.getThirdUser() != null) {
            WeiXinUser.save(user.getThirdUser());
        }
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        // Called after finish() so the closing activity uses the slide-out animation, with no
        // enter animation for the screen beneath.
        getActivity().overridePendingTransition(0, R.anim.slide_bottom_to_button);
    }
}
