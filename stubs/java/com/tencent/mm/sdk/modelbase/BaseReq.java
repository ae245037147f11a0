// Stand-in for the WeChat open SDK (com.tencent.mm.sdk): base of the requests the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

/**
 * A request to the WeChat app; transaction lets the caller match the reply.
 */
public abstract class BaseReq {
    public String transaction;
}
