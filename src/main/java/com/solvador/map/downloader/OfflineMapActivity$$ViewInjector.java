/*
 * Binds the four view fields of the activity to views found by resource id in the given source and
 * casts each one to its field type. A missing view makes findRequiredView fail and names the field
 * in the error. reset clears the same fields so the activity stops holding the views.
 */
package com.solvador.map.downloader;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;
import com.solvador.map.widget.ScrollableViewPager;

public class OfflineMapActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final OfflineMapActivity target, Object source) {
    View view;
    // The id alreadyDownMap fills the field downloadMap, and the text passed in names that field.
    view = finder.findRequiredView(source, R.id.alreadyDownMap, "field 'downloadMap'");
    target.downloadMap = (TextView) view;
    view = finder.findRequiredView(source, R.id.allMap, "field 'allMap'");
    target.allMap = (TextView) view;
    view = finder.findRequiredView(source, R.id.dotFlag, "field 'redFlag'");
    target.redFlag = (TextView) view;
    view = finder.findRequiredView(source, R.id.frame_content, "field 'viewPager'");
    target.viewPager = (ScrollableViewPager) view;
  }

  public static void reset(OfflineMapActivity target) {
    target.downloadMap = null;
    target.allMap = null;
    target.redFlag = null;
    target.viewPager = null;
  }
}
