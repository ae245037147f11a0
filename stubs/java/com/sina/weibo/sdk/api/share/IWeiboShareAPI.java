// Stand-in for the Weibo SDK (com.sina.weibo.sdk): the app's handle on the Weibo app.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
    boolean registerApp();

    /**
     * The Weibo app is not installed: answers with an ERR_FAIL reply started at the app's response
     * activity (WeiboShareSDK.RESPONSE_ACTIVITY).
     */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request);

    /** Hands a reply carried by the intent's extras (see BaseResponse) to response; false if none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response);
}
