package com.sina.sinavideo.core.exception;

/**
 * A transport failure; the url is the message when it is given.
 */
public class HttpException extends BaseException {

    private static final long serialVersionUID = 1L;

    public HttpException(Throwable throwable) {
        super(throwable);
    }

    public HttpException(String url, Throwable throwable) {
        super(url, throwable);
    }
}
