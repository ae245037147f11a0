/*
 * Drives a phone-number-and-password login screen inside a Fragment. The area popup sets the
 * dialing-code label, the number hint, the maximum number length and `phoneArea`, and all four are
 * then used to validate and format the number on submit. `login` sends the number with the
 * password passed through `BaseHttpClient.Md5` and parses the reply on an io thread into a `User`.
 * A successful reply starts a second request, `weiXinIsBind`. The result of that request decides
 * which `User` is stored in `App` before the host activity finishes with `RESULT_OK`. Both
 * requests share `errorMessage` and `subscriptions`.
 */
package com.solvador.map.user.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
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
import com.solvador.map.user.activity.RegisterActivity;
import com.solvador.map.user.view.LoginAreaChoosePopupWindow;
import com.solvador.map.util.DensityUtil;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.WeiXinUtil;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.util.ui.InputHelper;
import com.solvador.map.widget.DialogUtils;
import com.ralvalor.lib.util.Utils;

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
 * Registered as the click listener for every button in the form; the area popup rows use the
 * separate `onClickListener` field instead.
 */
public class LoginByPwdFragment extends Fragment implements View.OnClickListener {

    private View view;
    private Context context;
    private TextView forgetPwd;
    private ImageView deleteNum,showPwd,weiXinLoginBtn;
    private EditText loginNum,loginPwd;
    private TextView loginBtn,chooseAreaText;
    private LoginAreaChoosePopupWindow areaChoosePopWin;
    /**
     * Passed to `DensityUtil.isPhoneNumber` on submit, and any value other than 0 makes the
     * submitted number carry the area code prefix.
     */
    private int phoneArea = 0;//phoneArea，0 中国大陆，1 美国，2 中国香港，3 中国澳门，4 中国台湾，5 泰国
    /**
     * Flipped by each tap on `showPwd`; true means the next tap switches to the visible-password
     * input type.
     */
    private boolean passwordHidden = true;
    /**
     * Written inside the `map` steps on an io thread and read in `onNext` on the main thread; it
     * carries the reason when a `map` step returns a null `User`.
     */
    private String errorMessage ;
    // The login and bind-check requests, dropped with the view so no answer reaches a detached fragment
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.login_by_pwd_layout,container,false);
        loginNum = (EditText) view.findViewById(R.id.loginNum);
        loginPwd = (EditText) view.findViewById(R.id.loginPwd);
        loginBtn = (TextView) view.findViewById(R.id.loginBtn);
        weiXinLoginBtn = (ImageView) view.findViewById(R.id.weiXinLoginBtn);
        forgetPwd = (TextView) view.findViewById(R.id.forgetPwd);
        deleteNum = (ImageView) view.findViewById(R.id.deleteNum);
        showPwd = (ImageView) view.findViewById(R.id.showPwd);
        chooseAreaText = (TextView) view.findViewById(R.id.chooseAreaText);
        // Must run after the lookups above, since `initView` dereferences every view field.
        initView();
        return view;
    }

    public void initView() {
        // Kept for `loginSuccess`, which reads a string through it after the request finishes.
        context = getActivity();
        // Wraps the text in `<u>` so it shows as an underlined link.
        forgetPwd.setText(Html.fromHtml("<u>" + getResources().getString(R.string.forget_pwd) + "</u>"));
        loginBtn.setOnClickListener(this);
        weiXinLoginBtn.setOnClickListener(this);
        forgetPwd.setOnClickListener(this);
        deleteNum.setOnClickListener(this);
        showPwd.setOnClickListener(this);
        chooseAreaText.setOnClickListener(this);
        InputHelper.showSoftInput(loginNum);
        // An 11-digit limit matches the default area 0, the same limit the `area_china` popup row
        // sets.
        loginNum.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        loginNum.setInputType(InputType.TYPE_CLASS_PHONE);
        loginNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the clear icon only while the number field holds text.
                if (loginNum.getText().length() > 0) {
                    deleteNum.setVisibility(View.VISIBLE);
                } else {
                    deleteNum.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        loginNum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the icon when focus leaves, so it appears only for the focused, non-empty
                // field.
                if (hasFocus) {
                    if (loginNum.getText().length() > 0) {
                        deleteNum.setVisibility(View.VISIBLE);
                    } else {
                        deleteNum.setVisibility(View.GONE);
                    }
                }else {
                    deleteNum.setVisibility(View.GONE);
                }
            }
        });

        loginPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule as the number field: the show-password icon is visible only while the
                // password has text.
                if (loginPwd.getText().length() > 0) {
                    showPwd.setVisibility(View.VISIBLE);
                } else {
                    showPwd.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        loginPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (loginPwd.getText().length() > 0) {
                        showPwd.setVisibility(View.VISIBLE);
                    } else {
                        showPwd.setVisibility(View.GONE);
                    }
                }else {
                    showPwd.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Moving focus away from `loginPwd` fires its focus listener, which hides `showPwd`.
        loginNum.requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending login or bind-check request so its callbacks cannot call
        // `getActivity()` or `getString` on a detached fragment.
        subscriptions.clear();
    }

    /**
     * Each popup row dismisses the popup and sets four things that must agree: the code label, the
     * hint's digit count, the length filter and `phoneArea`. For example, the Hong Kong row gives
     * an 8-digit hint and limit with `phoneArea` 2.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.area_china:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_china_num));
                    loginNum.setHint(getString(R.string.hint_login_num,11));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(11) });
                    phoneArea = 0;
                    break;
                case R.id.area_america:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_america_num));
                    loginNum.setHint(getString(R.string.hint_login_num,10));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
                    phoneArea = 1;
                    break;
                case R.id.area_hong_kong:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_hong_kong_num));
                    loginNum.setHint(getString(R.string.hint_login_num,8));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
                    phoneArea = 2;
                    break;
                case R.id.area_macao:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_macao_num));
                    loginNum.setHint(getString(R.string.hint_login_num,8));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
                    phoneArea = 3;
                    break;
                case R.id.area_tai_wan:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_tai_wan_num));
                    loginNum.setHint(getString(R.string.hint_login_num,9));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(9) });
                    phoneArea = 4;
                    break;
                case R.id.area_thailand:
                    areaChoosePopWin.dismiss();
                    chooseAreaText.setText(getString(R.string.area_thailand_num));
                    loginNum.setHint(getString(R.string.hint_login_num,10));
                    loginNum.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10) });
                    phoneArea = 5;
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 设置选择地区布局
     */
    public void showAreaChoosePopup() {
        // A new popup is built on each open, replacing the field that the row handlers dismiss.
        areaChoosePopWin = new LoginAreaChoosePopupWindow(getActivity(), onClickListener);
        // Centred on `area_choose_layout`; `view` must already be inflated.
        areaChoosePopWin.showAtLocation(view.findViewById(R.id.area_choose_layout),Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chooseAreaText:
                // The number is cleared because a new length filter does not trim text already
                // typed, so a number entered for the old area would otherwise stay.
                InputHelper.hideSoftInput(loginNum);
                loginNum.setText("");
                showAreaChoosePopup();
                break;

            case R.id.loginBtn://登录
                String loginNumStr = loginNum.getText().toString();
                // The number is checked before the password, and whichever field is empty gets
                // focus.
                if (loginNumStr.length() == 0) {
                    Utils.toast(getActivity(), getString(R.string.login_num_not_null));
                    loginNum.requestFocus();
                    return;
                }
                String loginPwdStr = loginPwd.getText().toString();
                if (loginPwdStr.length() == 0) {
                    Utils.toast(getActivity(), getString(R.string.password_not_null));
                    loginPwd.requestFocus();
                    return;
                }
                // Validation depends on the selected area, so the same digits may pass for one
                // area and fail for another.
                if (DensityUtil.isPhoneNumber(loginNumStr ,phoneArea)) {
                    if (phoneArea != 0) {
                        String areaText = chooseAreaText.getText().toString();
                        // Drops the first character of the code label and joins the rest to the
                        // number with a hyphen. For a label such as "+852" and the number
                        // 91234567, the number sent is "852-91234567".
                        loginNumStr = areaText.substring(1,areaText.length()) + "-" +loginNumStr;
                    }
                    login(loginNumStr,loginPwdStr);
                } else {
                    Utils.toast(getActivity(),getString(R.string.phone_num_error));
                    // An invalid number clears both fields and returns focus to the number.
                    loginNum.setText("");
                    loginPwd.setText("");
                    loginNum.requestFocus();
                    return;
                }
                break;

            case R.id.weiXinLoginBtn://微信登录

                WeiXinUtil.getInstance().registerWeiXin(getActivity(),null);

                break;
            case R.id.forgetPwd:
                // The forgot-password screen reuses `RegisterActivity`, told apart only by the
                // `title` extra.
                Intent forgetPwdIntent = new Intent(getActivity(), RegisterActivity.class);
                forgetPwdIntent.putExtra("title", getString(R.string.resetPwd));
                startActivity(forgetPwdIntent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.deleteNum:
                loginNum.setText("");
                deleteNum.setVisibility(View.GONE);
                break;

            case R.id.showPwd:
                if (passwordHidden) { // 显示密码
                    passwordHidden = false;
                    // Changing the input type is what shows or masks the text; the flag above must
                    // stay in step with it.
                    loginPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else { // 隐藏密码
                    passwordHidden = true;
                    loginPwd.setInputType((InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                }
                // Moves the cursor to the end of the text after the input type changes.
                loginPwd.setSelection(loginPwd.getText().length());
                break;
        }
    }

    public void login ( String loginNum, String loginPwd){
        // Opened once here; the callbacks of this request and of `weiXinIsBind` close it.
        DialogUtils.showProgressDialog(getActivity());

        // The raw password is never sent; only the result of `BaseHttpClient.Md5` goes into the
        // request.
        Call call = BaseHttpClient.loginByPwd(loginNum,BaseHttpClient.Md5(loginPwd));
        // Added to `subscriptions` so `onDestroyView` can drop it.
        subscriptions.add(Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, User>() {
                    @Override
                    public User call(String s) {
                        // Null means failure. `onNext` then shows `errorMessage` instead of
                        // treating it as a user.
                        User user = null;
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (JsonUtil.getBooleanValue("result",jsonObject)) {
                                JSONObject userNode = jsonObject.getJSONObject("data");
                                user = new User(userNode);
                            }else {
                                // If the `error` or `message` key is missing, this throws
                                // `JSONException`, and the catch below replaces the message with
                                // the generic `login_failed` text.
                                JSONObject errorNode = jsonObject.getJSONObject("error");
                                errorMessage = errorNode.getString("message");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorMessage = App.get().getString(R.string.login_failed);
                        }
                        return user;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        DialogUtils.closeProgressDialog();
                        // Reached on transport or stream errors, not on a server reply with
                        // `result` false, which arrives through `onNext` with null.
                        App.get().showMessage(getString(R.string.login_failed));
                    }
                    @Override
                    public void onNext(User user) {
                        DialogUtils.closeProgressDialog();
                        if (user != null) {
                            // The user from the password login is kept and passed along, since the
                            // bind-check reply may not return one.
                            weiXinIsBind(user);
                        } else {//登录失败
                            App.get().showMessage(errorMessage);
                        }
                    }
                }));
    }

    public void weiXinIsBind(final User loggedInUser){
        // The second request is keyed only by the profile number of the user who just logged in.
        Call call = BaseHttpClient.verificationWeiXinIsBind(loggedInUser.getProfileNo());
        subscriptions.add(Observable.create(new NetSubscribe(call))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, User>() {
                    @Override
                    public User call(String s) {
                        // Reset first, so a message left from the login step is not carried into
                        // this step.
                        errorMessage = null;
                        User user = null;
                        try{
                            JSONObject jsonObject = new JSONObject(s);
                            if (JsonUtil.getBooleanValue("result",jsonObject)) {
                                JSONObject userNode = JsonUtil.getObjectValue("data", jsonObject);
                                // A missing or null `data` node leaves `user` null, which sends
                                // `onNext` down the not-bound branch.
                                if (userNode != null) {
                                    user = new User(userNode);
                                }
                            }else {
                                JSONObject errorNode = jsonObject.getJSONObject("error");
                                errorMessage = errorNode.getString("message");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return user;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                        // On failure the dialog closes but no user is stored and the screen stays
                        // open.
                        DialogUtils.closeProgressDialog();
                    }
                    @Override
                    public void onNext(User user) {
                        DialogUtils.closeProgressDialog();
                        // A non-null reply user takes the place of the password-login user and
                        // goes through `loginSuccess`, which also shows a message and a slide-out
                        // animation. Otherwise, including when parsing failed, the earlier
                        // `loggedInUser` is stored and the activity finishes quietly.
                        if (user != null) {
                            //微信帐号绑定
                            loginSuccess(user);
                        } else { //微信帐号没有绑定，保存数据
                            App.get().setUser(loggedInUser);
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                }));
    }

    /**
     * Shared end point: stores the user in `App`, then reports `RESULT_OK` to whoever started the
     * activity.
     */
    public void loginSuccess(User user){
        App.get().showMessage(context.getString(R.string.login_success));
        App.get().setUser(user);
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        // Called right after `finish()`, so it sets the activity's exit animation.
        getActivity().overridePendingTransition(0, R.anim.slide_bottom_to_button);
    }
}
