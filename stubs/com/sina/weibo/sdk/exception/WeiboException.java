// Stand-in for the Sina Weibo SDK: the error reported to its listeners.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
