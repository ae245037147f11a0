/*
 * Binds QuitLoginActivity's quit text, name, avatar and back views by id onto its fields, and
 * reset sets them back to null. The back control is cast to TextView here, so the layout must use
 * a TextView for backBtn. No click listeners are attached in this file; the activity registers its
 * own.
 */
package com.solvador.map.user.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;

public class QuitLoginActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.solvador.map.user.activity.QuitLoginActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tvQuitLogin, "field 'quitLogin'");
    target.quitLogin = (TextView) view;
    view = finder.findRequiredView(source, R.id.headerLoginBtn, "field 'headerLoginBtn'");
    target.headerLoginBtn = (TextView) view;
    view = finder.findRequiredView(source, R.id.photoView, "field 'photoView'");
    target.photoView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.backBtn, "field 'backBtn'");
    target.backBtn = (TextView) view;
  }

  public static void reset(com.solvador.map.user.activity.QuitLoginActivity target) {
    target.quitLogin = null;
    target.headerLoginBtn = null;
    target.photoView = null;
    target.backBtn = null;
  }
}
