/*
 * Helpers for showing and hiding the soft keyboard and for appending input filters to a TextView.
 * The Activity versions act on the currently focused view and skip work when the window's
 * softInputMode already equals the target state or nothing is focused. The View version makes the
 * view focusable, focuses it, then asks for the keyboard 100 ms later.
 */
package com.solvador.map.util.ui;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * 帮助输入
 */
public class InputHelper {

    /**
     * 强制显示软键盘
     * @see WindowManager.LayoutParams#softInputMode
     */
    public static void showSoftInputForced(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Compares the whole softInputMode field with SOFT_INPUT_STATE_VISIBLE, so any other
        // value, including ones with adjust flags set, lets the request go ahead.
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                // toggleSoftInput flips the current keyboard state rather than only showing it, so
                // calling this while the keyboard is already up can hide it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    /**
     * 显示软键盘
     */
    public static void showSoftInput(final View view){
        // Focusable-in-touch-mode is needed for requestFocus to take effect on touch input.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The 100 ms delay lets the focus change settle before showSoftInput is asked for this
        // view.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
            }
        }, 100);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the target window works here, since only its window token is used.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 隐藏软键盘
     *
     * @see WindowManager.LayoutParams#softInputMode
     */
    public static void hideSoftInput(Activity activity) {
        InputMethodManager imm = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        // Skipped when the mode already equals SOFT_INPUT_STATE_HIDDEN or no view holds focus.
        if (softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
            }
        }
    }

    /**
     * Null or empty varargs return without touching the view. Otherwise existing filters keep
     * their order and the new ones follow: 1 existing plus 2 new gives length 3, with the new
     * filters at indices 1 and 2.
     */
    public static void addInputFilter(TextView view, InputFilter... filter) {
        if (filter == null || filter.length == 0) {
            return;
        }
        InputFilter[] originFilters = view.getFilters();
        InputFilter[] newFilters = new InputFilter[originFilters.length + filter.length];
        //在originFilters之后追加输入的过滤器
        System.arraycopy(filter, 0, newFilters, originFilters.length, filter.length);
        //在newFilters之前拷贝original的过滤器
        if (originFilters.length > 0)
            System.arraycopy(originFilters, 0, newFilters, 0, originFilters.length);
        // A new array is set instead of editing the one from getFilters, so the view always
        // receives a complete replacement list.
        view.setFilters(newFilters);
    }

}
