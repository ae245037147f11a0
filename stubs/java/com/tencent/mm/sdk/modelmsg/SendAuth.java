// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): the sign-in (authorization) request and reply.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    /** Asks WeChat to authorize the app; state comes back unchanged in the real flow. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    /** WeChat's answer; on ERR_OK, code is exchanged for an access token. */
    public static class Resp extends BaseResp {
        public String code;
    }
}
