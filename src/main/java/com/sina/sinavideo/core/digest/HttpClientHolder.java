package com.sina.sinavideo.core.digest;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.protocol.HttpContext;

/**
 * An HttpClient on a thread-safe pooled connection manager, shared by the request threads.
 */
public class HttpClientHolder extends DefaultHttpClient {

    public HttpClientHolder() {
        super(new ThreadSafeClientConnManager());
    }

    /**
     * Called with a fresh context before each request; nothing needs to be set in it.
     */
    public void prepareContext(HttpContext context) {
    }
}
