/*
 * Binds SettingPwdActivity's password field and completion button by id through a ButterKnife
 * Finder, failing via findRequiredView if either view is missing, and sets both fields to null
 * again in reset.
 */
package com.solvador.map.user.activity;

import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;

public class SettingPwdActivity$$ViewInjector
{
  public static void inject (ButterKnife.Finder finder, final com.solvador.map.user.activity.SettingPwdActivity target, Object source)
  {
    target.loginPassword = ((EditText)finder.findRequiredView(source, R.id.loginPassword, "field 'loginPassword'"));

    target.settingComplete = ((TextView)finder.findRequiredView(source, R.id.settingComplete, "field 'settingComplete'"));
  }

  public static void reset (com.solvador.map.user.activity.SettingPwdActivity target)
  {
    target.loginPassword = null;
    target.settingComplete = null;
  }
}
