// Stand-in for the Sina Weibo SDK: the share API of the Weibo app (the app only declares a field of this type).
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
}
