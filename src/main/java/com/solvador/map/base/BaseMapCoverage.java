/*
 * Base fragment for a layer shown over the map inside MapActivity; most helpers delegate to the
 * activity captured in onAttach and cleared in onDetach. On view creation and whenever it is
 * unhidden, it applies needShowMap() to the map widget and then posts a call that asks the
 * activity to reposition map widgets using the subclass's top and bottom heights. Subclasses can
 * also push or pop further coverages, set a toolbar whose home button can act as back, register a
 * message listener and post messages to the activity's shared handler. Helpers that read rootView
 * need onViewCreated to have run first.
 */
package com.solvador.map.base;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.AnimRes;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvador.map.MapActivity;
import com.solvador.map.R;
import com.solvador.map.util.ui.InputHelper;
import com.ralvalor.lib.maps.base.BaseFragment;

public class BaseMapCoverage extends BaseFragment {
	private static final String TAG = "BaseMapCoverage";
	/**
	 * MapActivity 实例
	 */
	protected MapActivity mMapActivity;
	/**
	 * android context
	 */
	private Context context;
	/**
	 * inflate view
	 */
	protected View rootView;
	/**
	 * ActionBar是否当做Back使用
	 */
	private boolean homeAsBack;
	/**
	 * ActionBar的Title控件
	 */
	protected TextView titleView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof MapActivity) {
			// Every delegating helper uses this reference. Methods without a null check, such as
			// addMapCoverage and setActionBar, require the fragment to be attached to a
			// MapActivity.
			mMapActivity = (MapActivity) context;
		} else {
			// The exception is thrown and caught at once only to print its stack trace, so
			// attachment continues with mMapActivity still null.
			try {
				throw new IllegalAccessException("BaseMapCoverage should added into MapActivity !");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示一个简单的进度条, 一旦关闭就不需要再次弹出, 可以设定是否允许取消; <br>
	 * cancelable 人为操作取消, close 代码操作取消;
	 *
	 * @param listener
	 */
	protected AlertDialog showProgress(DialogInterface.OnCancelListener listener) {
		// Returns null while no MapActivity is attached, so callers must null-check the dialog
		// before using it.
		return mMapActivity == null ? null : mMapActivity.showProgress(listener);
	}

	/**
	 * 显示一个简单的进度条, 一旦关闭就不需要再次弹出, 可以设定是否允许取消; <br>
	 * cancelable 人为操作取消, close 代码操作取消;
	 *
	 * @param listener
	 */
	protected AlertDialog showProgress(@StringRes int msgId, DialogInterface.OnCancelListener listener) {
		return mMapActivity == null ? null : mMapActivity.showProgress(msgId, listener);
	}
	/**
	 * 显示一个简单的进度条, 一旦关闭就不需要再次弹出, 可以设定是否允许取消; <br>
	 * cancelable 人为操作取消, close 代码操作取消;
	 *
	 * @param msg
	 * @param listener
	 */
	protected AlertDialog showProgress(String msg, DialogInterface.OnCancelListener listener) {
		return mMapActivity == null ? null : mMapActivity.showProgress(msg, listener);
	}

	/**
	 * 手动取消加载框, 记录取消
	 */
	protected void cancelProgressDialog() {
		// Does nothing while detached, as does closeProgressDialog below.
		if(mMapActivity != null) {
			mMapActivity.cancelProgressDialog();
		}
	}

	/**
	 * 手动关闭加载框, 不记录取消
	 */
	protected void closeProgressDialog() {
		if(mMapActivity != null) {
			mMapActivity.closeProgressDialog();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Stored first so findViewById and registerMapCommonControl work in a subclass's
		// onViewCreated once it has called super.
		this.rootView = view;
		//检查地图控制器的 可见性
		mMapActivity.setMapWidgetVisible(needShowMap());
		//渲染地图位置
		rootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Posted with a 50 ms delay, so it runs after onViewCreated returns, including any
				// subclass work done after super. The first placement is not animated.
				updateMapWidget(false);
			}
		}, 50);
	}

	/**
	 * 是否需要显示map
	 * @return true显示 false不显示
	 */
	protected boolean needShowMap() {
		// Read on view creation and on each unhide. A subclass returns false to hide the map
		// widget while this coverage is shown.
		return true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			// Every coverage sets the same activity-wide map widget visibility, so it is reapplied
			// whenever this one becomes visible again. Repositioning is then posted and animated.
			mMapActivity.setMapWidgetVisible(needShowMap());
			rootView.post(new Runnable() {
				@Override
				public void run() {
					updateMapWidget(true);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Kept only so onDetach can unregister it. A later call to registerMessageListener overwrites
	 * it.
	 */
	private MessageListener messageListener;
	/**
	 * 注册消息监听
	 *
	 * @param messageListener
	 */
	protected void registerMessageListener(MessageListener messageListener) {
		// If no MapActivity is attached yet, the listener is only stored and is not registered
		// with the activity.
		this.messageListener = messageListener;
		if(mMapActivity != null) {
			mMapActivity.registerMessageListener(messageListener);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(messageListener != null) {
			// This must run before the reference is cleared below, because unregistering goes
			// through the activity.
			mMapActivity.unregisterMessageListener(messageListener);
		}
		InputHelper.hideSoftInput(mMapActivity);
		// After this, null-guarded helpers and any still-posted updateMapWidget call do nothing.
		mMapActivity = null;
	}

	/**
	 * One shared listener that consumes every touch event, so any view given it by disableTouch no
	 * longer reacts to touches.
	 */
	private View.OnTouchListener disableTouchHandler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	/**
	 * 禁止触摸屏幕
	 *
	 * @param view
	 */
	protected void disableTouch(View view) {
		view.setOnTouchListener(disableTouchHandler);
	}

	public View findViewById(@IdRes int id) {
		// Fails at once before onViewCreated instead of returning null.
		if(rootView == null) {
			throw new IllegalStateException("Map coverage view not created yet ! please call after super's onViewCreated() method");
		}
		return rootView.findViewById(id);
	}

	protected void registerMapCommonControl(@IdRes int widgetId) {
		if(rootView == null) {
			throw new IllegalStateException("Map coverage view not created yet ! please call after super's onViewCreated() method");
		}
		registerMapCommonControl(rootView.findViewById(widgetId));
	}

	protected void registerMapCommonControl(View widget) {
		if(widget != null) {
			// MapActivity itself receives the widget's clicks.
			widget.setOnClickListener(mMapActivity);
		} else {
			Log.w(TAG, "registerMapCommonControl: widget is null !");
		}
	}

	/**
	 * 添加一層Coverage
	 *
	 * @param mapCoverage
	 */
	public void addMapCoverage(BaseMapCoverage mapCoverage) {
		// The defaults keep the existing stack and pass 0 for both animation resources.
		addMapCoverage(mapCoverage, false, 0, 0);
	}

	/**
	 * 添加一層Coverage
	 *
	 * @param mapCoverage
	 * @param clearStack
	 */
	public void addMapCoverage(BaseMapCoverage mapCoverage, boolean clearStack) {
		addMapCoverage(mapCoverage, clearStack, 0, 0);
	}

	/**
	 * 添加一層Coverage
	 *
	 * @param mapCoverage
	 * @param enterAnim
	 * @param exitAnim
	 */
	public void addMapCoverage(BaseMapCoverage mapCoverage, @AnimRes int enterAnim, @AnimRes int exitAnim) {
		addMapCoverage(mapCoverage, false, enterAnim, exitAnim);
	}

	/**
	 * 添加一層Coverage
	 *
	 * @param mapCoverage
	 * @param clearStack
	 * @param enterAnim
	 * @param exitAnim
	 */
	public void addMapCoverage(BaseMapCoverage mapCoverage, boolean clearStack, @AnimRes int enterAnim, @AnimRes int exitAnim) {
		// Has no null check, unlike popMapCoverage, so it requires an attached MapActivity.
		mMapActivity.addMapCoverage(mapCoverage, clearStack, enterAnim, exitAnim);
	}

	/**
	 * 弹出本coverage
	 */
	public void popMapCoverage() {
		popMapCoverage(0, 0);
	}

	/**
	 * 弹出本coverage
	 *
	 * @param enterAnim
	 * @param exitAnim
	 */
	public void popMapCoverage(@AnimRes int enterAnim, @AnimRes int exitAnim) {
		if(mMapActivity != null) {
			mMapActivity.popMapCoverage(enterAnim, exitAnim);
		}
	}

	/**
	 * 设置Action bar
	 * @param homeAsBack ActionBar是否当做BACK使用
	 *
	 * @param titleId     title文字资源ID
	 * @return  Toolbar
	 */
	protected Toolbar setActionBar(@StringRes int titleId, boolean homeAsBack) {
		return setActionBar(titleId, homeAsBack, 0);
	}

	/**
	 * 设置Action bar
	 * @param titleId     title文字资源ID
	 * @param homeAsBack  ActionBar是否当做BACK使用;
	 *                        为false时, 不触发onOptionsItemSelected(MenuItem)方法, 具体参见:{@link BaseMapCoverage#onOptionsItemSelected(MenuItem)}
	 * @param backResId   为ActionBar使用的back样式的Icon ID
	 * @return  Toolbar
	 */
	protected Toolbar setActionBar(@StringRes int titleId, boolean homeAsBack, int backResId) {
		// Goes through this class's findViewById, so it throws IllegalStateException before
		// onViewCreated and IllegalArgumentException when the layout has no toolbar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar == null) {
			throw new IllegalArgumentException("can not find toolbar in the fragments' xml layout file, please include toolbar with ID is [#toolbar] !");
		}

		// Makes this fragment's toolbar the activity's support action bar, replacing whichever
		// toolbar was set before.
		mMapActivity.setSupportActionBar(toolbar);
		//自定义的标题控件
		titleView = (TextView) findViewById(R.id.toolbar_title);

		//ActionBar是否当做Back使用
		this.homeAsBack = homeAsBack;

		ActionBar actionBar = mMapActivity.getSupportActionBar();
		if(actionBar != null) {
			// The options menu is enabled only when home acts as back, and that is the case in
			// which onOptionsItemSelected handles the home press.
			setHasOptionsMenu(homeAsBack);
			actionBar.setDisplayHomeAsUpEnabled(homeAsBack);
			actionBar.setDisplayShowTitleEnabled(true);

			//设置标题
			if(titleId > 0) {
				// A positive titleId blanks the built-in title and shows the text in the custom
				// toolbar_title view instead, so that view must exist in the layout. With titleId
				// 0, neither title is changed.
				actionBar.setTitle("");
				titleView.setText(titleId);
			}
			// backResId of 0 or less falls back to the default; for example, 0 selects
			// R.drawable.action_bar_back.
			actionBar.setHomeAsUpIndicator(backResId > 0 ? backResId : R.drawable.action_bar_back);

		}
		return toolbar;
	}

	/**
	 * 移除Action bar
	 */
	protected void removeActionBar() {
		mMapActivity.setSupportActionBar(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// When homeAsBack is set, the subclass hook onClickClose runs first and then this
				// coverage is popped. The home press is reported as handled in either case.
				if(homeAsBack) {
					onClickClose();
					popMapCoverage();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Empty hook that runs just before a home-as-back pop.
	 */
	protected void onClickClose(){}

	/**
	 * 渲染地图位置
	 */
	public void updateMapWidget(boolean anim) {
		if(mMapActivity == null) {
			Log.w(TAG, "updateMapWidget: ", new IllegalStateException("current Map coverage's MapActivity is null !"));
			return;
		}
		//小车图标/定位图标 渲染
		int top = getVisibleTopHeight();
		int bottom = getVisibleBottomHeight();
		// With both heights at 0 (the defaults) the activity is not asked to move anything. Top 0
		// with bottom 240 still triggers an update.
		if(top > 0 || bottom > 0) {
			mMapActivity.updateMapWidgetLocation(top, bottom, anim);
		}
	}

	/**
	 * 获取可视的顶部占位高
	 * @return  px
	 */
	protected int getVisibleTopHeight() {
		// A subclass returns the pixel height its own UI covers at the top of the map.
		return 0;
	}

	/**
	 * 获取可视的底部占位高
	 * @return  px
	 */
	protected int getVisibleBottomHeight() {
		return 0;
	}

	protected void sendEmptyMessage(int what) {
		// Every overload funnels into the five-argument version, passing 0 for missing ints, null
		// for the object and no delay.
		sendMessage(what, 0, 0, null, 0);
	}

	protected void sendMessage(int what, Object obj) {
		sendMessage(what, 0, 0, obj, 0);
	}

	protected void sendMessage(int what, Object obj, long delay) {
		sendMessage(what, 0, 0, obj, delay);
	}

	protected void sendMessage(int what, int arg1, int arg2) {
		sendMessage(what, arg1, arg2, null, 0);
	}

	protected void sendMessage(int what, int arg1, int arg2, long delay) {
		sendMessage(what, arg1, arg2, null, delay);
	}

	protected void sendMessage(int what, int arg1, int arg2, Object obj, long delay) {
		if(mMapActivity != null) {
			//同一个Activity的Handler是同一个;
			BaseUIHandler handler = mMapActivity.getMsgHandler();
			// The message is obtained from the activity's handler, so that handler is its target.
			// Nothing is sent while detached.
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			handler.sendMessageDelayed(msg, delay);
		}
	}

	protected void sendMessage(Message msg) {
		sendMessage(msg, 0);
	}

	protected void sendMessage(Message msg, long delay) {
		if(mMapActivity != null) {
			BaseUIHandler handler = mMapActivity.getMsgHandler();
			// sendMessageDelayed makes the activity's handler the target, so the Message need not
			// come from that handler. It must not already be queued.
			handler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * 返回键回调方法
	 * @return true 消耗掉事件 false不消耗,让父Coverage处理
	 */
	public boolean onBackPress() {
		// Default back handling pops this coverage and always consumes the event.
		popMapCoverage();
		return true;
	}

	/**
	 * 当前页面地图覆盖物是否可点击
	 * @return  true 当前页面 为地图可点击状态 ； false 反之
	 */
	public boolean mapObjectClickable() {
		// A subclass returns false to make map objects unclickable while this coverage is in use.
		return true;
	}
}
