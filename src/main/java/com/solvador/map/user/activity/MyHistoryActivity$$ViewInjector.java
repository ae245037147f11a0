/*
 * Binds the two views the history screen needs: inject looks each one up by id in the source
 * through the finder and casts it into the target's field, and reset sets both fields back to
 * null.
 */
package com.solvador.map.user.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class MyHistoryActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.solvador.map.user.activity.MyHistoryActivity target, Object source) {
    View view;
    // The string passed here names the field in the error that ButterKnife raises when the id is
    // not in the layout.
    view = finder.findRequiredView(source, R.id.nav_list_none, "field 'navNone'");
    target.navNone = (TextView) view;
    view = finder.findRequiredView(source, R.id.refreshView, "field 'refreshView'");
    target.refreshView = (PtrFrameLayout) view;
  }

  public static void reset(com.solvador.map.user.activity.MyHistoryActivity target) {
    target.navNone = null;
    target.refreshView = null;
  }
}
