// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): base of WeChat's replies.
package com.tencent.mm.sdk.modelbase;

/**
 * A reply from the WeChat app, delivered by IWXAPI.handleIntent to IWXAPIEventHandler.onResp.
 * <p>
 * WeChat is never installed under the stand-in, so a run plays its reply by starting the app's
 * WXEntryActivity with these extras:
 * <ul>
 * <li>{@link #EXTRA_TYPE} (String): {@link #TYPE_AUTH} gives a SendAuth.Resp,
 * {@link #TYPE_SEND_MESSAGE} a SendMessageToWX.Resp. Without it the intent is no WeChat reply.</li>
 * <li>{@link #EXTRA_ERR_CODE} (int): errCode, one of {@link ErrCode}; ERR_OK when absent.</li>
 * <li>{@link #EXTRA_CODE} (String): SendAuth.Resp.code, the authorization code.</li>
 * </ul>
 */
public abstract class BaseResp {
    public static final String EXTRA_TYPE = "_wxapi_resp_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_resp_errcode";
    public static final String EXTRA_CODE = "_wxapi_sendauth_resp_code";
    public static final String TYPE_AUTH = "auth";
    public static final String TYPE_SEND_MESSAGE = "send_message";

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
