// Stand-in for the Weibo SDK (com.sina.weibo.sdk): makes IWeiboShareAPI handles for a Weibo app that is not installed.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class WeiboShareSDK {
    /**
     * Where replies go, relative to the app's package: the app hands them to
     * IWeiboShareAPI.handleWeiboResponse from its wxapi.WXEntryActivity.
     */
    public static final String RESPONSE_ACTIVITY = ".wxapi.WXEntryActivity";
    public static final String NOT_INSTALLED = "Weibo is not installed";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new NotInstalledWeiboShareAPI();
    }

    private static class NotInstalledWeiboShareAPI implements IWeiboShareAPI {

        @Override
        public boolean registerApp() {
            return true;
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            // Unlike the real SDK, which hands the request to the Weibo app, this stub always
            // replies ERR_FAIL by starting the app's own activity and returns false.
            Intent reply = new Intent();
            reply.setClassName(activity, activity.getPackageName() + RESPONSE_ACTIVITY);
            reply.putExtra(BaseResponse.EXTRA_ERR_CODE, BaseResponse.ERR_FAIL);
            reply.putExtra(BaseResponse.EXTRA_ERR_MSG, NOT_INSTALLED);
            activity.startActivity(reply);
            return false;
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra(BaseResponse.EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse resp = new BaseResponse();
            resp.errCode = intent.getIntExtra(BaseResponse.EXTRA_ERR_CODE, BaseResponse.ERR_FAIL);
            resp.errMsg = intent.getStringExtra(BaseResponse.EXTRA_ERR_MSG);
            response.onResponse(resp);
            return true;
        }
    }
}
