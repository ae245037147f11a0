package com.solvador.map.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solvador.map.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh header: one line of text that follows the pull (pull further, release,
 * refreshing, complete). Texts are string resources set by setMsgStrings; 0 shows no text.
 */
public class PtrStyleHeader extends FrameLayout implements PtrUIHandler {

    private TextView msgView;
    private int resetMsg;
    private int pullMsg;
    private int releaseMsg;
    private int refreshingMsg;
    private int completeMsg;

    public PtrStyleHeader(Context context) {
        super(context);
        msgView = new TextView(context);
        msgView.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.ptr_style_header_padding);
        msgView.setPadding(padding, padding, padding, padding);
        addView(msgView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * @param reset      shown when the header is back at rest
     * @param pull       shown while pulling, before the refresh line is reached
     * @param release    shown once a release would start the refresh
     * @param refreshing shown while refreshing
     * @param complete   shown when the refresh is complete
     */
    public void setMsgStrings(int reset, int pull, int release, int refreshing, int complete) {
        resetMsg = reset;
        pullMsg = pull;
        releaseMsg = release;
        refreshingMsg = refreshing;
        completeMsg = complete;
        showMsg(resetMsg);
    }

    private void showMsg(int resId) {
        if (resId == 0) {
            msgView.setText("");
        } else {
            msgView.setText(resId);
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        showMsg(resetMsg);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        showMsg(pullMsg);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        showMsg(refreshingMsg);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        showMsg(completeMsg);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE) {
            return;
        }
        int offsetToRefresh = frame.getOffsetToRefresh();
        int current = indicator.getCurrentPosY();
        int last = indicator.getLastPosY();
        if (current > offsetToRefresh && last <= offsetToRefresh) {
            showMsg(releaseMsg);
        } else if (current <= offsetToRefresh && last > offsetToRefresh) {
            showMsg(pullMsg);
        }
    }
}
