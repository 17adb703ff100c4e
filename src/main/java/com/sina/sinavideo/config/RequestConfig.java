/*
 * Declares no members; HttpRequest.getConfig returns this type.
 */
package com.sina.sinavideo.config;

public interface RequestConfig {

}
