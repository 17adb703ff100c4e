package com.sina.sinavideo.core.exception;

/**
 * The request body could not be built.
 */
public class PackException extends BaseException {

    private static final long serialVersionUID = 1L;

    public PackException(Throwable throwable) {
        super(throwable);
    }
}
