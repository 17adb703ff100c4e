/*
 * Declares no members; deliverError and RequestCallback.notifyFailure carry errors of this type.
 */
package com.sina.sinavideo.error;

public interface HttpError {

}
