// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the app's handle on the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    void unregisterApp();

    /** Always false under the stand-in: there is no WeChat app. */
    boolean isWXAppInstalled();

    /** Sends nothing out (no WeChat app); answers false. */
    boolean sendReq(BaseReq req);

    /**
     * Turns a WeChat reply carried by the intent's extras (see BaseResp) into a response for
     * handler.onResp; answers false when the intent carries none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
