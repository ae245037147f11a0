/*
 * Sends a bitmap to WeChat (chat or timeline), QQ or Weibo through their SDKs, keeping each SDK
 * client in a static field. initShareApi must run first, because every share method does nothing
 * while its client is null, and releaseShareApi clears the clients again. QQ sharing writes the
 * bitmap to a JPEG temp file and hands the SDK its file URI. The shared listener shows a result
 * toast and deletes that file, and onShareActivityResult routes the activity result back to it.
 * Weibo replies come back through handleShareNewIntent.
 */
package com.solvador.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.util.FileUtils;
import com.solvador.map.util.Logger;
import com.ralvalor.lib.util.BitmapUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtil {
    /**
     * Edge length in pixels of the square thumbnails made for WeChat and Weibo; a non-square
     * source is stretched to 100x100.
     */
    private static final int THUMB_SIZE = 100;

    private static IWXAPI wxapi;
    private static Tencent mTencent;
    /**
     * Set by initShareApi and cleared by releaseShareApi; while it is null the listener callbacks
     * skip both the toast and the temp-file deletion.
     */
    private static Context mContext;
    /**
     * Only the latest QQ temp file is held, so a second shareQQ call before the first finishes
     * replaces the reference and a callback deletes only the newer file.
     */
    private static File qqTempFile;
    private static IWeiboShareAPI mWeiboShareAPI = null;

    /**
     * A single listener instance serves every QQ share request and is also the one passed to
     * onActivityResultData.
     */
    private static IUiListener qqUiListener = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            if (mContext != null) {
                Toast.makeText(mContext, R.string.share_succeed, Toast.LENGTH_SHORT).show();
                deleteQQTempFile();
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (mContext != null) {
                Toast.makeText(mContext, mContext.getString(R.string.share_failed) + "Error Message: " + uiError.errorMessage,
                        Toast.LENGTH_SHORT).show();
                deleteQQTempFile();
            }
        }

        @Override
        public void onCancel() {
            if (mContext != null) {
                Toast.makeText(mContext, R.string.share_canceled, Toast.LENGTH_SHORT).show();
                deleteQQTempFile();
            }
        }
    };

    /**
     * Builds a transaction id from the type and the current epoch millis, e.g. "img" at 1234567890
     * ms gives "img_1234567890".
     */
    private static String buildTransaction(final String type) {
        return type + "_" + System.currentTimeMillis();
    }

    /**
     * Call before any share method; the QQ instance is built with the application object from
     * App.get() rather than the passed context.
     */
    public static void initShareApi(Context context) {
        mContext = context;
        wxapi = WXAPIFactory.createWXAPI(context, App.WECHAT_APP_ID, true);
        wxapi.registerApp(App.WECHAT_APP_ID);
        mTencent = Tencent.createInstance(App.QQ_APP_ID, App.get());
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, App.WEIBO_APP_KEY);
        mWeiboShareAPI.registerApp();
    }

    /**
     * With the fields nulled, every share method and handleShareNewIntent become no-ops until
     * initShareApi runs again.
     */
    public static void releaseShareApi() {
        if (wxapi != null) {
            wxapi.unregisterApp();
            wxapi = null;
        }
        if (mTencent != null) {
            mTencent.releaseResource();
            mTencent = null;
        }
        mContext = null;
        mWeiboShareAPI = null;
    }

    /**
     * Does nothing if initShareApi has not run; if WeChat is not installed it shows a toast and
     * returns before the bitmap is used.
     */
    public static void shareWeChat(Context context, Bitmap shareBmp, boolean timeline) {
        if (wxapi != null) {
            if (!wxapi.isWXAppInstalled()) {
                Toast.makeText(context, R.string.nav_end_share_error_wechat, Toast.LENGTH_SHORT).show();
                return;
            }
            final WXImageObject imgObj = new WXImageObject(shareBmp);
            final WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail must be scaled before shareBmp is recycled, since scaling a recycled
            // bitmap throws; after this call the caller must not use shareBmp.
            final Bitmap thumbBmp = Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
            shareBmp.recycle();
            msg.thumbData = BitmapUtil.bitmapToByteArray(thumbBmp, true);

            final SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // true posts to the timeline, false to a chat session.
            req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            wxapi.sendReq(req);
        }
    }

    private static void deleteQQTempFile() {
        if (qqTempFile != null && qqTempFile.exists()) {
            qqTempFile.delete();
        }
    }

    /**
     * Saves the bitmap as a quality-100 JPEG named by current millis in the "temp" directory; on
     * IOException it logs and returns without sharing, and the stream is closed in finally either
     * way.
     */
    public static void shareQQ(Activity context, Bitmap shareBmp) {
        if (mTencent != null) {
            String path = FileUtils.buildExternalDirectoryPath("temp");
            qqTempFile = new File(path, System.currentTimeMillis()+".jpg");
            FileOutputStream out = null;
            try {
                qqTempFile.createNewFile();
                out = new FileOutputStream(qqTempFile);
                shareBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.w("share", "shareQQ save temp image error: ", e);
                return;
            } finally {
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("imageLocalUrl", Uri.fromFile(qqTempFile).toString());
            params.putString("appName", mContext.getString(R.string.app_name));
            params.putInt("req_type", 5);
            // The result reaches qqUiListener either directly or through onShareActivityResult.
            mTencent.shareToQQ(context, params, qqUiListener);
        }
    }

    /**
     * Unlike shareWeChat, this does not recycle shareBmp; the caller still owns it.
     */
    public static void shareWeibo(Activity context, Bitmap shareBmp) {
        if (mWeiboShareAPI != null) {
            // ImageObject实例化，设置Bitmap
            ImageObject imgObj = new ImageObject();
            Bitmap thumb = Bitmap.createScaledBitmap(shareBmp, THUMB_SIZE, THUMB_SIZE, true);
            imgObj.setThumbImage(thumb);
            imgObj.setImageObject(shareBmp);

            // 用ImageObject实例化一个WeiboMultiMessage对象
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.imageObject = imgObj;

            // 使用WeiboMultiMessage作为发送目标，构造一个SendMultiMessageToWeiboRequest对象
            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            request.transaction = buildTransaction("img");
            request.multiMessage = weiboMessage;

            // 发送请求消息到微博，唤起微博分享界面
            mWeiboShareAPI.sendRequest(context, request);
        }
    }

    /**
     * Call from the activity's onNewIntent so that Weibo's reply reaches the response handler.
     */
    public static void handleShareNewIntent(Intent intent, IWeiboHandler.Response response) {
        if(mWeiboShareAPI != null) {
            mWeiboShareAPI.handleWeiboResponse(intent, response);
        }
    }

    public static void onShareActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are forwarded; other result codes are dropped here and the
        // listener hears nothing from them through this path.
        if(qqUiListener != null && Activity.RESULT_OK == resultCode) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqUiListener);
        }
    }
}
