/*
 * Final step of registration or password reset. It reads the mode title, phone number and profile
 * number that RegisterActivity put in the intent, and checks the length of the typed password
 * before sending it with those values. When "result" is true, it shows a success message for the
 * mode, opens MyInformationActivity and finishes this screen. Otherwise it shows the server's
 * error message or a fallback text.
 */
package com.solvador.map.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.base.BaseHttpClient;
import com.solvador.map.util.JsonUtil;
import com.solvador.map.util.net.NetSubscribe;
import com.solvador.map.widget.DialogUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class SettingPwdActivity extends BaseActivity implements View.OnClickListener{
    private String title;
    private String password;
    private String phoneNum;
    private String profileNo;
    private String errorMessage;

    @InjectView(R.id.loginPassword)
    EditText loginPassword;
    @InjectView(R.id.settingComplete)
    TextView settingComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_pwd);
        ButterKnife.inject(this);
        initView();
    }

    public void initView(){
        setupActionBar(true);
        title = getIntent().getStringExtra("title");
        setTitle(title);
        phoneNum = getIntent().getStringExtra("phone_num");
        profileNo = getIntent().getStringExtra("profile_num");
        settingComplete.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.settingComplete:
                setPassword();
                break;
        }
    }

    public void setPassword(){
        password = loginPassword.getText().toString();
        // Accepted lengths are 6 to 12 characters inclusive: 5 is too short, 13 is too long, and
        // both 6 and 12 are sent. A rejected entry returns focus to the field.
        if (password.length() < 6){
            App.get().showMessage(getString(R.string.password_too_short));
            loginPassword.requestFocus();
        }else if (password.length() > 12){
            App.get().showMessage(getString(R.string.password_too_long));
            loginPassword.requestFocus();
        }else{
            DialogUtils.showProgressDialog(this);
            // phoneNum and profileNo are used exactly as the intent extras delivered them.
            Call call = BaseHttpClient.setPassword(phoneNum,password,profileNo);
            rx.Observable.create(new NetSubscribe(call)).subscribeOn(Schedulers.io()).
                    map(new Func1<String, Boolean>() {
                        @Override
                        public Boolean call(String s) {
                            boolean result = false;
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                result = JsonUtil.getBooleanValue("result",jsonObject);
                                // "result" is read before this line, so a reply without an "error"
                                // node still returns that result. errorMessage then holds the
                                // register or reset failure text.
                                JSONObject errorObject = jsonObject.getJSONObject("error");
                                errorMessage = errorObject.getString("message");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // This fallback is chosen by comparing with the register string,
                                // so any title other than register gets the reset failure text.
                                errorMessage = getString(title.equals(getString(R.string.register)) ? R.string.toast_register_failed : R.string.toast_reset_pwd_failed);
                            }
                            return result;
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
                    if (aBoolean){
                        complete();
                    }else{
                        App.get().showMessage(errorMessage);
                    }

                }
            });
        }
    }

    /**
     * The success text depends on title. finish() closes this screen after MyInformationActivity
     * is started with the given transition.
     */
    public void complete(){
        if (title.equals(getString(R.string.register))){
            App.get().showMessage(getString(R.string.toast_register_success));
        }else{
            App.get().showMessage(getString(R.string.toast_reset_pwd_success));
        }
        Intent i = new Intent(SettingPwdActivity.this,MyInformationActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.my_alpha_action);
        finish();
    }
}
