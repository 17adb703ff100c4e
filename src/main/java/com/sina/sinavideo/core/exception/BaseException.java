/*
 * Checked exception that can carry an HTTP status next to the usual message and cause.
 */
package com.sina.sinavideo.core.exception;

import com.sina.sinavideo.error.HttpError;

public class BaseException extends Exception implements HttpError {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 and no constructor sets it, so it stays 0 unless setHttpReponse is called.
     */
    private int mHttpReponse;

    public BaseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BaseException(Throwable throwable) {
        super(throwable);
    }

    public BaseException(String detailMessage) {
        super(detailMessage);
    }

    public int getHttpReponse() {
        return mHttpReponse;
    }

    public void setHttpReponse(int httpReponse) {
        this.mHttpReponse = httpReponse;
    }
}
