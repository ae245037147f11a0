package com.solvador.map.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * Dialog without a title that builds itself on first show: initView() (content and views), then
 * initData(). Running them in onCreate rather than in the constructor lets subclasses finish
 * their own constructor and setters (e.g. AreaChooseDialog.setAreas) first.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initView();
        initData();
    }

    protected abstract void initView();

    protected abstract void initData();
}
