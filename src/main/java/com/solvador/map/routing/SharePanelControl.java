/*
 * Drives a share panel that slides in from the bottom, with one button per share target and a
 * cancel button. A target button asks the listener to build a bitmap. The callback then hands that
 * bitmap to ShareUtil for the chosen target, or shows a failure toast when the bitmap is null. The
 * panel is hidden as soon as the bitmap is requested, without waiting for the callback.
 * setListener must have been called before any target button is tapped.
 */
package com.solvador.map.routing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.ShareUtil;
import com.solvador.map.util.ui.UiUtils;
import com.ralvalor.lib.util.Utils;

public class SharePanelControl implements View.OnClickListener {
    private View container;

    /**
     * Supplied through setListener. Every share button dereferences it without a null check.
     */
    private BuildShareBitmapListener listener  ;

    public void setListener(BuildShareBitmapListener listener) {
        this.listener = listener;
    }

    public SharePanelControl(View view) {
        this.container = view;
        container.findViewById(R.id.share_weibo).setOnClickListener(this);
        container.findViewById(R.id.share_wechat_friend).setOnClickListener(this);
        container.findViewById(R.id.share_wechat_circle).setOnClickListener(this);
        container.findViewById(R.id.share_qq).setOnClickListener(this);
        container.findViewById(R.id.share_cancel).setOnClickListener(this);

        // Posting the change applies INVISIBLE on a later UI-thread pass. Unlike GONE, INVISIBLE
        // keeps the container's layout space.
        container.post(new Runnable() {
            @Override
            public void run() {
                container.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Animates only when the panel is hidden, so repeated calls do not restart the slide.
     */
    public void show() {
        if (!UiUtils.isVisible(container))
            UiUtils.showViewFromBottom(container, new UiUtils.AfterAnimationListener() {
                @Override
                public void onAnimationEnd() {

                }
            });
    }

    /**
     * Returns true only when a hide animation was started, so callers can tell whether the panel
     * was open.
     */
    public boolean hide() {

        if (UiUtils.isVisible(container)) {
            UiUtils.hideViewToBottom(container, new UiUtils.AfterAnimationListener() {
                @Override
                public void onAnimationEnd() {

                }
            });
            return true;

        }else
            return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.share_cancel: {
                hide();
                break;
            }
            case R.id.share_weibo: {
                // The callback may run after hide. Weibo and QQ cast the container's context to
                // Activity, so the panel must sit in an activity's view tree. WeChat uses the
                // application context.
                listener.onBuildBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {
                        if (bmp == null) {
                            Utils.toast(container.getContext(), R.string.share_failed);
                        }else {
                            ShareUtil.shareWeibo((Activity)container.getContext(), bmp);
                        }
                    }
                });
                hide();
                break;
            }
            case R.id.share_wechat_friend: {
                listener.onBuildBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {
                        if (bmp == null) {
                            Utils.toast(container.getContext(), R.string.share_failed);
                        }else {
                            // The two WeChat buttons differ only in the boolean passed here.
                            ShareUtil.shareWeChat(App.get(), bmp, false);
                        }
                    }
                });
                hide();
                break;
            }
            case R.id.share_wechat_circle: {
                listener.onBuildBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {
                        if (bmp == null) {
                            Utils.toast(container.getContext(), R.string.share_failed);
                        }else {
                            ShareUtil.shareWeChat(App.get(), bmp, true);
                        }
                    }
                });
                hide();
                break;
            }
            case R.id.share_qq: {
                listener.onBuildBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmap(Bitmap bmp) {
                        if (bmp == null) {
                            Utils.toast(container.getContext(), R.string.share_failed);
                        }else {
                            ShareUtil.shareQQ((Activity)container.getContext(), bmp);
                        }
                    }
                });
                hide();
                break;
            }
        }
    }


    /**
     * Implemented by the screen that can render the content to share. It must call back exactly
     * once, with null to signal failure.
     */
    public interface BuildShareBitmapListener {
        void onBuildBitmap(BitmapCallback callback);
    }

    /**
     * Receives the rendered bitmap, or null when it could not be built.
     */
    public interface BitmapCallback {
        void  onBitmap(Bitmap bitmap);
    }
}
