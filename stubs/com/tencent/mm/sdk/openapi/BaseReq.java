// Stand-in for the WeChat SDK: a request between the app and WeChat.
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();

    abstract boolean checkArgs();
}
