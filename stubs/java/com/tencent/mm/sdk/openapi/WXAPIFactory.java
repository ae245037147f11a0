// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): makes IWXAPI handles for a WeChat app that is not installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new NotInstalledWXAPI();
    }

    private static class NotInstalledWXAPI implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public void unregisterApp() {
        }

        @Override
        public boolean isWXAppInstalled() {
            // This is a fixed false whatever is installed; the real SDK checks the device for the
            // WeChat app.
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // The stub ignores req, where the real SDK passes it to WeChat.
            return false;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null) {
                return false;
            }
            String type = intent.getStringExtra(BaseResp.EXTRA_TYPE);
            BaseResp resp;
            if (BaseResp.TYPE_AUTH.equals(type)) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(BaseResp.EXTRA_CODE);
                resp = auth;
            } else if (BaseResp.TYPE_SEND_MESSAGE.equals(type)) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            handler.onResp(resp);
            return true;
        }
    }
}
