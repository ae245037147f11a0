/*
 * Binds WebBaseActivity's webView and progressBar fields for ButterKnife: inject looks up each
 * required view by id in the source and casts it, and reset sets both fields back to null.
 */
package com.solvador.map.base;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.solvador.map.R;

public class WebBaseActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WebBaseActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'webView'");
    target.webView = (WebView) view;
    view = finder.findRequiredView(source, R.id.web_progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
  }

  public static void reset(WebBaseActivity target) {
    target.webView = null;
    target.progressBar = null;
  }
}
