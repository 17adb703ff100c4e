// Stand-in for the WeChat SDK: the content of a shared message.
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {

    /** Whether the content may be sent. */
    boolean checkArgs();
}
