/*
 * Binds the seven view fields of WeiXinBindActivity to views found in its layout, and later clears
 * them. inject looks up each id through the finder and casts the result to the field's widget
 * type, and reset sets the same seven fields back to null.
 */
package com.solvador.map.user.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;

public class WeiXinBindActivity$$ViewInjector {
    /**
     * Each lookup passes the field name as its description, which findRequiredView uses in the
     * error it throws when the id is absent from source. A different widget type in the layout
     * fails at the cast.
     */
    public static void inject(ButterKnife.Finder finder, final com.solvador.map.user.activity.WeiXinBindActivity target, Object source) {
    View view;

    		view = finder.findRequiredView(source, R.id.loginNum, "field 'loginNum'");
		target.loginNum = (EditText)view;
				view = finder.findRequiredView(source, R.id.getTestingCode, "field 'getTestingCode'");
		target.getTestingCode = (TextView)view;
				view = finder.findRequiredView(source, R.id.nextStep, "field 'nextStep'");
		target.nextStep = (TextView)view;
				view = finder.findRequiredView(source, R.id.testingCode, "field 'testingCode'");
		target.testingCode = (EditText)view;
				view = finder.findRequiredView(source, R.id.deleteNum, "field 'deleteNum'");
		target.deleteNum = (ImageView)view;
				view = finder.findRequiredView(source, R.id.deleteCode, "field 'deleteCode'");
		target.deleteCode = (ImageView)view;
				view = finder.findRequiredView(source, R.id.chooseAreaText, "field 'chooseAreaText'");
		target.chooseAreaText = (TextView)view;
			}

  /**
   * Every field assigned in inject is cleared here, so no view stays referenced from the target
   * after reset.
   */
  public static void reset(com.solvador.map.user.activity.WeiXinBindActivity target) {
    target.loginNum = null;
    target.getTestingCode = null;
    target.nextStep = null;
    target.testingCode = null;
    target.deleteNum = null;
    target.deleteCode = null;
    target.chooseAreaText = null;
  }
}
