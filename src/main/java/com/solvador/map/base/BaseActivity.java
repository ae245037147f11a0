/*
 * Base activity that locks portrait orientation and triggers app-level initialization on every
 * creation, then offers opt-in helpers: a translucent status bar, vendor status-bar flags set by
 * reflection, a swipe-gesture hook in touch dispatch, toolbar setup with an optional centered
 * title and back button, and progress dialogs. setupActionBar sets the homeAsBack and centerTitle
 * flags that setTitle and onOptionsItemSelected read later, so those overrides behave as the plain
 * AppCompat versions until it runs.
 */
package com.solvador.map.base;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.widget.DialogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BaseActivity extends AppCompatActivity {
    private GestureDetector mGesture;
    private TextView titleView;
    private boolean homeAsBack = false;
    private boolean centerTitle = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 强制应用为竖屏模式
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Runs after super.onCreate each time any subclass is created.
        App.get().initNativeCore();
        App.get().initCounters();
    }

    /**
     * Adds the translucent-status flag on API 19 (KitKat) and later; earlier versions are left
     * unchanged.
     */
    protected void setStatusBarTranslucent(boolean isLight){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Acts only when the manufacturer string matches case-insensitively. It reads two flag
     * constants from a vendor LayoutParams class by reflection and calls setExtraFlags(value,
     * mask). Any reflection failure is printed and swallowed.
     */
    public void setStatusIcon(boolean isLight){
        Log.i("Phone","is " + Build.MANUFACTURER+" Device");
        //设置小米状态栏透明
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            Window window = getWindow();
            Class clazz = window.getClass();
            try {
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT");
                int transparentFlag = field.getInt(layoutParams);
                int darkModeFlag =layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                if(isLight) {
                    // The mask covers both bits but the value has only the transparent bit, so
                    // dark mode is cleared; the else branch sets both.
                    setExtraFlags.invoke(window, transparentFlag, transparentFlag|darkModeFlag);
                } else {
                    setExtraFlags.invoke(window, transparentFlag|darkModeFlag, transparentFlag|darkModeFlag);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    public void registerGesture(DirectionGestureListener.GestureListener listener) {
        // Replaces any earlier detector, so only the last registered listener gets gestures.
        mGesture = new GestureDetector(this, new DirectionGestureListener(this, listener));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector consumes an event, the view hierarchy never receives it; otherwise
        // normal dispatch runs.
        return (mGesture != null && mGesture.onTouchEvent(ev)) || super.dispatchTouchEvent(ev);
    }

    /**
     * 设置Toolbar
     *
     * @param homeAsBack 是否显示返回按钮
     */
    protected Toolbar setupActionBar(boolean homeAsBack) {
        // -1 selects the default back icon, and the title is centered.
        return setupActionBar(homeAsBack, -1, true);
    }

    /**
     * 设置Toolbar
     *
     * @param homeAsBack 是否显示返回按钮
     * @param backResId  返回按钮图标，默认R.drawable.action_bar_back
     */
    protected Toolbar setupActionBar(boolean homeAsBack, int backResId, boolean centerTitle) {
        // Throws when the layout has no R.id.toolbar, so call this after setContentView.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            throw new IllegalArgumentException("can not find toolbar in the activities' xml layout file, please include " +
                    "toolbar with ID is [#toolbar] !");
        }
        setSupportActionBar(toolbar);
        this.homeAsBack = homeAsBack;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (homeAsBack) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // If a toolbar_title view exists, centering moves the current title into it and blanks
            // the action bar title; otherwise the view is removed and the action bar shows its own
            // title. Without that view, centerTitle stays false.
            titleView = (TextView) findViewById(R.id.toolbar_title);
            if (titleView != null) {
                this.centerTitle = centerTitle;
                actionBar.setDisplayShowTitleEnabled(true);
                if (centerTitle) {
                    CharSequence title = actionBar.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        actionBar.setTitle("");
                        titleView.setText(title);
                    }
                } else {
                    toolbar.removeView(titleView);
                }
            }
            // A backResId of zero or less falls back to action_bar_back; the icon is set even when
            // homeAsBack is false.
            actionBar.setHomeAsUpIndicator(backResId > 0 ? backResId : R.drawable.action_bar_back);
        }
        return toolbar;
    }

    /**
     * show a progress indicator.
     *
     * @param l OnCancelListener
     * @return AlertDialog
     */
    public AlertDialog showProgress(DialogInterface.OnCancelListener l) {
        return showProgress(R.string.loading, l);
    }

    public AlertDialog showProgress(@StringRes int resId, DialogInterface.OnCancelListener l) {
        return showProgress(getString(resId), l);
    }

    public AlertDialog showProgress(final String msg, DialogInterface.OnCancelListener l) {
        return DialogUtils.showProgressDialog(this, msg, l);
    }

    @Override
    public void setTitle(CharSequence title) {
        // centerTitle is true only after setupActionBar found titleView, so titleView is non-null
        // here.
        if (centerTitle) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (homeAsBack && item.getItemId() == android.R.id.home) {
            // Subclasses returning true from onHomeAsBack handle the back press themselves; either
            // way the super call below still runs.
            if (!onHomeAsBack()) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Override to intercept the toolbar back button; the default false makes onOptionsItemSelected
     * finish the activity.
     */
    public boolean onHomeAsBack() {
        return false;
    }
}
