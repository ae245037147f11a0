// Stand-in for the Weibo SDK (com.sina.weibo.sdk): receivers of Weibo's replies.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
