package com.sina.mask.json.response;

import com.sina.mask.data.models.BaseSinaVideoModel;

import java.io.Serializable;

/**
 * Envelope shared by the server replies: {"code":..., "error":..., "data":...}. Subclasses declare
 * their own data type.
 */
public abstract class BaseResponseModel extends BaseSinaVideoModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * "A00006" is success, "A00004" an expired session, "A00012" a rejection whose text is in error.
     */
    private String code;

    private String error;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /** Whether the code is success ("A00006"). */
    public boolean isSucc() {
        return "A00006".equals(code);
    }

    public Object getData() {
        return null;
    }

    @Override
    public String getDataError() {
        return error;
    }
}
