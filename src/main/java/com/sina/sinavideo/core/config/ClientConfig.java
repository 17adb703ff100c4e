package com.sina.sinavideo.core.config;

import com.sina.sinavideo.core.digest.HttpClientHolder;

/**
 * Holds the shared HttpClient used by the Apache executor.
 */
public final class ClientConfig {

    private static HttpClientHolder instance;

    public static synchronized HttpClientHolder getInstance() {
        if (instance == null) {
            instance = new HttpClientHolder();
        }
        return instance;
    }
}
