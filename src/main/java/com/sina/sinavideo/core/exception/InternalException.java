package com.sina.sinavideo.core.exception;

/**
 * An error raised inside the request layer. The general code is an HTTP status or one of the
 * layer's own codes (2001 canceled, 2004 empty body part, 2045 body stream failed, 3001 no network
 * or NullPointerException); it stays 0 for the message-only constructor.
 */
public class InternalException extends BaseException {

    private static final long serialVersionUID = 1L;

    private int generalCode;

    public InternalException(String detailMessage) {
        super(detailMessage);
    }

    public InternalException(int generalCode, String detailMessage) {
        super(detailMessage);
        this.generalCode = generalCode;
    }

    /**
     * content is the response body, appended to the message.
     */
    public InternalException(int generalCode, String detailMessage, String content) {
        super(detailMessage + " " + content);
        this.generalCode = generalCode;
    }

    public InternalException(int generalCode, Throwable throwable) {
        super(throwable);
        this.generalCode = generalCode;
    }

    public int getGeneralCode() {
        return generalCode;
    }
}
