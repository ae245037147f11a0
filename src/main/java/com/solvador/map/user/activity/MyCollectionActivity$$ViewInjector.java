/*
 * Binds the three view fields of MyCollectionActivity by resource id, with a cast to each field's
 * type. findRequiredView fails when an id is absent from the layout. reset clears the same fields.
 * inject must run after the layout is set, so that the ids can be found.
 */
package com.solvador.map.user.activity;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.solvador.map.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class MyCollectionActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.solvador.map.user.activity.MyCollectionActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.refreshView, "field 'refreshView'");
    target.refreshView = (PtrFrameLayout) view;
    view = finder.findRequiredView(source, R.id.emptyCollectionLayout, "field 'noCollectionLayout'");
    target.noCollectionLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.collectionLayout, "field 'collectionLayout'");
    target.collectionLayout = (LinearLayout) view;
  }

  public static void reset(com.solvador.map.user.activity.MyCollectionActivity target) {
    target.refreshView = null;
    target.noCollectionLayout = null;
    target.collectionLayout = null;
  }
}
