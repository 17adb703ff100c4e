package com.sina.sinavideo.core.exception;

/**
 * The response body could not be parsed; content is the body text when it was read.
 */
public class ParseException extends BaseException {

    private static final long serialVersionUID = 1L;

    public ParseException(Throwable throwable) {
        super(throwable);
    }

    public ParseException(Throwable throwable, String content) {
        super(content, throwable);
    }
}
