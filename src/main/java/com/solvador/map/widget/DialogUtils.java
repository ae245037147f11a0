/*
 * Static helpers for two separate progress dialogs. The three-argument showProgressDialog builds a
 * support AlertDialog that the caller keeps and can retitle with changeProgressDialogMsg. The
 * one-argument overload keeps a single framework AlertDialog in the static myDialog field, which
 * closeProgressDialog dismisses.
 */
package com.solvador.map.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvador.map.R;

public class DialogUtils {

    /**
     * Shared by every caller, so only the latest dialog from the one-argument overload can be
     * closed through closeProgressDialog.
     */
    private static android.app.AlertDialog myDialog;

    public static android.support.v7.app.AlertDialog showProgressDialog(Context context, String msg, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Progress);

        final View internalView = LayoutInflater.from(context).inflate(R.layout.dialog_progress_layout, new LinearLayout(context), false);
        TextView contentView = (TextView) internalView.findViewById(R.id.dialog_progress_msg);
        contentView.setText(msg);
        builder.setView(internalView);

        // Without a listener the dialog cannot be cancelled with back; with one, cancelling calls
        // it.
        if (cancelListener == null) {
            builder.setCancelable(false);
        } else {
            builder.setOnCancelListener(cancelListener);
        }

        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public static void changeProgressDialogMsg(android.support.v7.app.AlertDialog dialog, String msg) {
        // Looks up the message view inflated by the three-argument showProgressDialog, and does
        // nothing if the dialog is null or not showing.
        if (dialog != null && dialog.isShowing()) {
            TextView content = (TextView) dialog.findViewById(R.id.dialog_progress_msg);
            content.setText(msg);
        }
    }

    public static void closeProgressDialog() {
        // myDialog is not cleared after dismiss, so calling this again dismisses the same dialog
        // again.
        if (myDialog != null) {
            myDialog.dismiss();
        }
    }

    /**
     * 显示自定义的alertdialog
     * @param context
     */
    public static void showProgressDialog(Context context) {

       // Each call closes the dialog a previous call left open before it replaces myDialog.
       closeProgressDialog();
       myDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Progress).create(); //创建对话框
       myDialog.setCanceledOnTouchOutside(true);
       myDialog.show(); //显示对话框
       // Set after show(), so this layout replaces the content the dialog put in place when it was
       // shown.
       myDialog.getWindow().setContentView(R.layout.my_progress_bar); //为"窗口"设置内容的布局文件


    }

}
