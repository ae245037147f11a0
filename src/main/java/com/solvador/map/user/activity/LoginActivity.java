package com.solvador.map.user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.base.BaseActivity;
import com.solvador.map.user.fragment.LoginByPwdFragment;
import com.solvador.map.user.fragment.LoginNoPwdFragment;

/**
 * Login screen. Hosts the password login (LoginByPwdFragment) and the SMS code login
 * (LoginNoPwdFragment); the switch below them shows one and hides the other, so what was typed in
 * each is kept. A fragment that logs in sets RESULT_OK and finishes this activity. Register opens
 * RegisterActivity with the register title, as SettingPwdActivity expects.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG_PWD = "login_by_pwd";
    private static final String TAG_NO_PWD = "login_no_pwd";

    private LoginByPwdFragment pwdFragment;
    private LoginNoPwdFragment noPwdFragment;
    private TextView switchView;
    /**
     * True while the password login is shown.
     */
    private boolean byPwd = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setupActionBar(true);
        setTitle(getString(R.string.lbl_login));

        switchView = (TextView) findViewById(R.id.login_switch);
        switchView.setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        pwdFragment = (LoginByPwdFragment) fm.findFragmentByTag(TAG_PWD);
        noPwdFragment = (LoginNoPwdFragment) fm.findFragmentByTag(TAG_NO_PWD);
        if (pwdFragment == null || noPwdFragment == null) {
            pwdFragment = new LoginByPwdFragment();
            noPwdFragment = new LoginNoPwdFragment();
            fm.beginTransaction()
                    .add(R.id.login_container, pwdFragment, TAG_PWD)
                    .add(R.id.login_container, noPwdFragment, TAG_NO_PWD)
                    .hide(noPwdFragment)
                    .commit();
        } else {
            // Restored: the fragment manager kept which one was hidden.
            byPwd = !pwdFragment.isHidden();
        }
        updateSwitchText();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A login finished on another screen (register, WeChat bind) also ends this one.
        if (App.get().isLogin()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_switch:
                switchLoginMode(!byPwd);
                break;
            case R.id.login_register:
                Intent registerIntent = new Intent(this, RegisterActivity.class);
                registerIntent.putExtra("title", getString(R.string.register));
                startActivity(registerIntent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    /**
     * Shows the password login when pwd is true, else the SMS code login.
     */
    private void switchLoginMode(boolean pwd) {
        byPwd = pwd;
        getSupportFragmentManager().beginTransaction()
                .show(pwd ? pwdFragment : noPwdFragment)
                .hide(pwd ? noPwdFragment : pwdFragment)
                .commit();
        updateSwitchText();
    }

    private void updateSwitchText() {
        switchView.setText(byPwd ? R.string.login_with_code : R.string.login_with_pwd);
    }
}
