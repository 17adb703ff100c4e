// Stand-in for the WeChat SDK: a shared web page.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {

    public String webpageUrl;

    @Override
    public boolean checkArgs() {
        return webpageUrl != null && webpageUrl.length() > 0 && webpageUrl.length() <= 10240;
    }
}
