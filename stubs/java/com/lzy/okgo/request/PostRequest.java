/*
 * Replacement for OkGo's POST request: the parameters go into the body.
 */
package com.lzy.okgo.request;

import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    public PostRequest(String url) {
        super(url);
    }

    @Override
    protected okhttp3.Request.Builder method(okhttp3.Request.Builder builder, RequestBody body) {
        return builder.post(body);
    }
}
