// Stand-in for the Weibo SDK (com.sina.weibo.sdk): Weibo's reply to a share.
package com.sina.weibo.sdk.api.share;

/**
 * A reply a run can play by starting the app's WXEntryActivity with the extras
 * {@link #EXTRA_ERR_CODE} (int: {@link #ERR_OK}, {@link #ERR_CANCEL} or {@link #ERR_FAIL}) and
 * {@link #EXTRA_ERR_MSG} (String); IWeiboShareAPI.sendRequest sends ERR_FAIL this way itself.
 */
public class BaseResponse {
    public static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    public static final String EXTRA_ERR_MSG = "_weibo_resp_errmsg";
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    public int errCode;
    public String errMsg;
}
