/*
 * Binds the profile screen's views to the fields of MyInformationActivity and later clears them.
 * inject looks up each id in the source through the finder, casts the view to the field's widget
 * type and stores it on the target. It also attaches a debounced click listener to the profile
 * header that calls myProfileBgClick. reset sets every bound field back to null so the views can
 * be released, but the listener stays on the header view itself.
 */
package com.solvador.map.user.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.solvador.map.R;

public class MyInformationActivity$$ViewInjector {
  /**
   * findRequiredView fails with an error naming the quoted field when the id is missing from the
   * layout, and each cast fails if the layout uses another widget class for that id, so the layout
   * and the field types must match.
   */
  public static void inject(ButterKnife.Finder finder, final com.solvador.map.user.activity.MyInformationActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.headerLoginBtn, "field 'headerLoginBtn'");
    target.headerLoginBtn = (TextView) view;
    view = finder.findRequiredView(source, R.id.photoView, "field 'photoView'");
    target.photoView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.offLineMap, "field 'offMap'");
    target.offMap = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.myCollectionLayout, "field 'myCollection'");
    target.myCollection = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.navigationRecord, "field 'navigationRecord'");
    target.navigationRecord = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.version, "field 'version'");
    target.version = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.clearBuffer, "field 'clearBuffer'");
    target.clearBuffer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.grade, "field 'grade'");
    target.grade = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.aboutOurs, "field 'aboutOurs'");
    target.aboutOurs = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.appStore, "field 'appStore'");
    target.appStore = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.versionValue, "field 'versionValue'");
    target.versionValue = (TextView) view;
    view = finder.findRequiredView(source, R.id.my_profile_layout, "field 'myProfileLayout' and method 'myProfileBgClick'");
    target.myProfileLayout = (RelativeLayout) view;
    // DebouncingOnClickListener drops clicks that arrive right after one has been handled, so a
    // quick double tap on the header advances the background only once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.myProfileBgClick();
        }
      });
    view = finder.findRequiredView(source, R.id.backBtn, "field 'backBtn'");
    target.backBtn = (ImageView) view;
    view = finder.findRequiredView(source, R.id.weiXinLayout, "field 'weiXinLayout'");
    target.weiXinLayout = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.nowBindWeiXin, "field 'nowBindWeiXin'");
    target.nowBindWeiXin = (TextView) view;
  }

  /**
   * Needs no layout because it only drops references; a target reset here needs another inject
   * before any of its view fields is used again.
   */
  public static void reset(com.solvador.map.user.activity.MyInformationActivity target) {
    target.headerLoginBtn = null;
    target.photoView = null;
    target.offMap = null;
    target.myCollection = null;
    target.navigationRecord = null;
    target.version = null;
    target.clearBuffer = null;
    target.grade = null;
    target.aboutOurs = null;
    target.appStore = null;
    target.versionValue = null;
    target.myProfileLayout = null;
    target.backBtn = null;
    target.weiXinLayout = null;
    target.nowBindWeiXin = null;
  }
}
