/*
 * Activity that shows a page in a WebView, loading the URL and title passed in the "web_url" and
 * "title" intent extras. Page loads drive a two-layer progress bar. The secondary progress
 * animates toward the percentage reported by the chrome client, while the primary progress sweeps
 * repeatedly up to it on an 80 ms handler loop. The bar hides after the final animation to 100.
 * Back walks the WebView history before closing, and page JavaScript can call downAppInMarket
 * through the AndroidCall interface.
 */
package com.solvador.map.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.solvador.map.R;
import com.ralvalor.lib.util.Utils;

import java.lang.ref.WeakReference;

/**
 * 基于WebView的Activity
 **/
public class WebBaseActivity extends BaseActivity {
	private final static int MSG_UPDATE_PROGRESS = 0x000001;//更新Progress的进度条
	private final static int MSG_UPDATE_SECOND_PROGRESS = 0x000002;

	@InjectView(R.id.webView)
	public WebView webView;

	@InjectView(R.id.web_progress)
	public ProgressBar progressBar;

	protected UIHandler uiHandler;
	protected String title;
	protected String webUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ButterKnife.inject(this);

		// Both values come from the launching intent and may be null if the extras are absent.
		webUrl = getIntent().getStringExtra("web_url");
		title = getIntent().getStringExtra("title");
		setupActionBar(true);
		setTitle(title);
		// Created before the page starts loading, because onPageStarted posts to it.
		uiHandler = new UIHandler(this);
		if (webView != null) {
			//清除WebView缓存
			webView.clearCache(true);
			//设置Native调用js的注入口
			webView.addJavascriptInterface(new JSNativeMethod(), "AndroidCall");
			//设置UserAgent
			webView.getSettings().setUserAgentString("hzc-android-map");

			WebSettings webSettings = webView.getSettings();
			//单列布局
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
			//支持Js
			webSettings.setJavaScriptEnabled(true);
			//保存表单数据
			webSettings.setSaveFormData(true);
			webSettings.setAppCacheEnabled(true);
			//设置插件可以被加载
			//noinspection deprecation
			webSettings.setPluginState(WebSettings.PluginState.ON);

			//自定义WebChromeClient
			webView.setWebChromeClient(new BaseWebChromeClient());
			//自定义WebViewClient
			webView.setWebViewClient(new BaseWebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every navigation is loaded in this same WebView and reported as handled, so
					// links do not leave the activity.
					view.loadUrl(url);
					return true;
				}
			});
			webView.loadUrl(webUrl);
		}
	}


	@Override
	public void onBackPressed() {
		// Back first walks the page history; the activity closes only when there is nothing to go
		// back to.
		if (webView != null &&webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling primary progress loop.
		uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
		if (webView != null) {
			// Child views are removed and the WebView is detached from its parent before destroy.
			// Any exception is only printed, and the field is nulled regardless.
			webView.removeAllViews();
			try
			{
				webView.clearFormData();
				webView.clearHistory();
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}

			webView.destroy();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			webView = null;
		}
	}

	private ObjectAnimator progressAnim;
	private Animator.AnimatorListener goOnListener;

	/**
	 * If an animation is already running, the new target is not started yet. A listener replaces
	 * any earlier pending one and, when the current animation ends, posts
	 * MSG_UPDATE_SECOND_PROGRESS with the target and end flag, so only the latest target is kept.
	 * Otherwise the secondary progress animates from its current value to the target over 400 ms,
	 * and with end set the bar is hidden when that animation finishes.
	 */
	private void animToProgress(final int progress, final boolean end) {
		if (progressAnim != null && progressAnim.isRunning()) {
			if (goOnListener != null) {
				progressAnim.removeListener(goOnListener);
			}
			goOnListener = new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					// Drops any earlier queued target so only this one is applied.
					uiHandler.removeMessages(MSG_UPDATE_SECOND_PROGRESS);
					uiHandler.obtainMessage(MSG_UPDATE_SECOND_PROGRESS, progress, end ? 1 : 0).sendToTarget();
				}
			};
			progressAnim.addListener(goOnListener);
		} else {

			int currProgress = progressBar.getSecondaryProgress();
			progressAnim = ObjectAnimator
			  .ofInt(progressBar, "secondaryProgress", currProgress, progress)
			  .setDuration(400);

			progressAnim.setInterpolator(new DecelerateInterpolator());
			if (end) {
				if (goOnListener != null) {
					progressAnim.removeListener(goOnListener);
					goOnListener = null;
				}
				progressAnim.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						progressBar.setVisibility(View.GONE);
					}
				});
			}
			progressAnim.start();
		}
	}

	//---------------------------------主线程Handler----------------------------------------

	static class UIHandler extends Handler {
		public UIHandler(WebBaseActivity activity) {
			// The weak reference lets the activity be collected while messages are still queued.
			// Once it is gone, messages are ignored.
			reference = new WeakReference<>(activity);
		}

		private WeakReference<WebBaseActivity> reference;

		@Override
		public void handleMessage(Message msg) {
			WebBaseActivity activity = reference.get();
			if (activity != null) {
				switch (msg.what) {
					case MSG_UPDATE_PROGRESS: {
						// Once the bar is hidden the loop ends for good, because no further
						// message is scheduled.
						if (activity.progressBar == null
						  || activity.progressBar.getVisibility() != View.VISIBLE) {
							return;
						}
						int progress = activity.progressBar.getProgress();
						int secondProgress = activity.progressBar.getSecondaryProgress();
						// Primary progress climbs by a tenth of the secondary and wraps to 0 on
						// reaching it. With secondary 50 it goes 0, 5, 10 … 45, then 50 becomes 0.
						// With secondary under 10 the step is 0, and with secondary at or below
						// primary the value stays put.
						if (secondProgress > progress) {
							int nextStep = secondProgress / 10;
							progress += nextStep;
							if (progress >= secondProgress) {
								progress = 0;
							}
						}

						activity.progressBar.setProgress(progress);

						// Reschedules itself every 80 ms while the bar stays visible.
						sendMessageDelayed(obtainMessage(MSG_UPDATE_PROGRESS), 80);
					}
					break;
					case MSG_UPDATE_SECOND_PROGRESS: {
						if (activity.progressBar == null
						  || activity.progressBar.getVisibility() != View.VISIBLE) {
							return;
						}
						int secondProgress = activity.progressBar.getSecondaryProgress();
						// Targets at or below the current secondary progress are ignored, so the
						// bar never animates backwards.
						if (secondProgress < msg.arg1) {
							activity.animToProgress(msg.arg1, msg.arg2 != 0);
						}
					}
					break;
				}
			}
		}
	}



	//----------------------------------------JS----------------------------------------

	/**
	 * 给js调用的原生方法
	 */
	final class JSNativeMethod {

		/**
		 * 用应用包名打开应用商店让用户下载应用
		 * @param appKey
		 */
		@JavascriptInterface
		public void downAppInMarket(String appKey) {
			Log.e("downAppInMarket", appKey);
			Uri uri = Uri.parse("market://details?id=" + appKey);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Starts the market intent only if some activity can handle it; otherwise a toast is
			// shown instead of the start failing.
			if (intent.resolveActivity(getPackageManager()) != null) {  //可以接收
				startActivity(intent);
			} else {
				Utils.toast(WebBaseActivity.this, R.string.jump_to_app_market_failed);
			}
		}
	}

	//--------------------------------------------------------------------------------

	//自定义WebChromeClient
	public class BaseWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// 0 and 100 are skipped here; 100 arrives through onPageFinished, which runs the final
			// animation that hides the bar.
			if (progressBar != null
			  && progressBar.getVisibility() == View.VISIBLE
			  && newProgress > 0
			  && newProgress < 100) {
				animToProgress(newProgress, false);
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}
	}

	public class BaseWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each new page resets both progress values. The primary loop starts only when the bar
			// was hidden, so one loop runs at a time.
			if (progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setSecondaryProgress(0);
				if (progressBar.getVisibility() != View.VISIBLE) {
					progressBar.setVisibility(View.VISIBLE);
					uiHandler.obtainMessage(MSG_UPDATE_PROGRESS).sendToTarget();
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The animation to 100 hides the bar when it ends, while the primary loop is stopped
			// right away.
			if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
				animToProgress(100, true);
				//停止进度条的(Loading)动画
				uiHandler.removeMessages(MSG_UPDATE_PROGRESS);
			}

		}
	}
}
