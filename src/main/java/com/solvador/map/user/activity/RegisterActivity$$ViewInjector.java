/*
 * Binds the seven view fields of RegisterActivity to views found by id through a ButterKnife
 * Finder in a given source, and later sets them back to null; RegisterActivity calls the binding
 * in onCreate before any listener touches those fields.
 */
package com.solvador.map.user.activity;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.solvador.map.R;

public class RegisterActivity$$ViewInjector
{
  /**
   * Each lookup passes a text such as "field 'loginNum'" that findRequiredView uses when the view
   * is missing, and the result is cast to the field's widget type.
   */
  public static void inject (ButterKnife.Finder finder, final com.solvador.map.user.activity.RegisterActivity target, Object source)
  {
    target.loginNum = ((EditText)finder.findRequiredView(source, R.id.loginNum, "field 'loginNum'"));

    target.getTestingCode = ((TextView)finder.findRequiredView(source, R.id.getTestingCode, "field 'getTestingCode'"));

    target.nextStep = ((TextView)finder.findRequiredView(source, R.id.nextStep, "field 'nextStep'"));

    target.testingCode = ((EditText)finder.findRequiredView(source, R.id.testingCode, "field 'testingCode'"));

    target.deleteNum = ((ImageView)finder.findRequiredView(source, R.id.deleteNum, "field 'deleteNum'"));

    target.deleteCode = ((ImageView)finder.findRequiredView(source, R.id.deleteCode, "field 'deleteCode'"));

    target.chooseAreaText = ((TextView)finder.findRequiredView(source, R.id.chooseAreaText, "field 'chooseAreaText'"));
  }

  /**
   * Sets every field that inject assigned back to null, so the activity stops holding references
   * to these views.
   */
  public static void reset (com.solvador.map.user.activity.RegisterActivity target)
  {
    target.loginNum = null;
    target.getTestingCode = null;
    target.nextStep = null;
    target.testingCode = null;
    target.deleteNum = null;
    target.deleteCode = null;
    target.chooseAreaText = null;
  }
}
