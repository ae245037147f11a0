/*
 * Receives results from the WeChat SDK and from Weibo sharing. onCreate and onNewIntent hand each
 * incoming intent both to wxApi.handleIntent, which calls onReq or onResp, and to
 * ShareUtil.handleShareNewIntent. Each response handler shows its outcome and then finishes the
 * activity.
 */
package com.solvador.map.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solvador.map.App;
import com.solvador.map.R;
import com.solvador.map.ShareUtil;
import com.solvador.map.util.Logger;
import com.solvador.map.util.WeiXinUtil;
import com.ralvalor.lib.util.Utils;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler , IWeiboHandler.Response{

    /**
     * Created once in onCreate; onNewIntent uses this same instance.
     */
    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.i("WXEntryActivity","onCreate: ");

        wxApi = WXAPIFactory.createWXAPI(this, App.WECHAT_APP_ID, false);
        wxApi.handleIntent(getIntent(), this);

        ShareUtil.handleShareNewIntent(getIntent(), this);
    }

    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the new intent, which the ShareUtil call below reads.
        setIntent(intent);

        wxApi.handleIntent(intent, this);

        ShareUtil.handleShareNewIntent(getIntent(), this);
    }

    /**
     * Requests from WeChat are ignored here.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // On success, a share response shows a toast, while a login response passes its
        // authorization code to WeiXinUtil.getAccess_token.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                if (baseResp instanceof SendMessageToWX.Resp) {
                    Utils.toast(this, R.string.share_succeed);
                } else if(baseResp instanceof SendAuth.Resp){
                    SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
                    String code = sendResp.code;
                    // 微信登录
                    WeiXinUtil.getInstance().getAccess_token(code);
                }
                break;
            // Only share responses show a cancel toast; a cancelled login closes without any
            // message.
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (baseResp instanceof SendMessageToWX.Resp) {
                    Utils.toast(this, R.string.share_canceled);
                }
                break;
            // Any other error code shows a failure toast for shares only.
            default:
                if (baseResp instanceof SendMessageToWX.Resp) {
                    Utils.toast(this, R.string.share_failed);
                }
        }
        // Runs for every WeChat response, so the activity closes once the result is handled.
        finish();
    }

    /**
     * 微博
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // A null response skips the toasts but still reaches finish().
        if (baseResp != null) {
            switch (baseResp.errCode) {
                // Only codes 0, 1 and 2 show a toast; any other code finishes without a message.
                case 0:
                    Toast.makeText(this, R.string.share_succeed,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(this, R.string.share_canceled,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // Appends the response's errMsg to the failure text.
                    Toast.makeText(this, getString(R.string.share_failed) + "Error Message: " + baseResp.errMsg,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        finish();
    }
}
