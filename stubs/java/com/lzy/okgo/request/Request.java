/*
 * Replacement for OkGo's request (served by no registry here): url, tag, headers, parameters and
 * converter, turned into an OkHttp request. A POST with a file parameter is sent as a multipart
 * form, otherwise as a form; a GET carries its parameters in the query.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.convert.Converter;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request<T, R>> {
    protected final String url;
    protected Object tag;
    protected final Headers.Builder headers = new Headers.Builder();
    protected final List<Map.Entry<String, Object>> params = new ArrayList<>();
    protected Converter<T> converter;

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return self();
    }

    public R headers(String name, String value) {
        headers.set(name, value == null ? "" : value);
        return self();
    }

    public R params(String name, String value) {
        params.add(Map.entry(name, value == null ? "" : value));
        return self();
    }

    public R params(String name, int value) {
        return params(name, String.valueOf(value));
    }

    public R params(String name, File file) {
        params.add(Map.entry(name, file));
        return self();
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return self();
    }

    public Converter<T> getConverter() {
        return converter;
    }

    protected abstract okhttp3.Request.Builder method(okhttp3.Request.Builder builder, RequestBody body);

    public RequestBody body() {
        boolean multipart = false;
        for (Map.Entry<String, Object> param : params) {
            multipart |= param.getValue() instanceof File;
        }
        if (!multipart) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : params) {
                form.add(param.getKey(), (String) param.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> param : params) {
            if (param.getValue() instanceof File) {
                File file = (File) param.getValue();
                form.addFormDataPart(param.getKey(), file.getName(),
                        RequestBody.create(MediaType.get("application/octet-stream"), file));
            } else {
                form.addFormDataPart(param.getKey(), (String) param.getValue());
            }
        }
        return form.build();
    }

    public okhttp3.Request build(RequestBody body) {
        return method(new okhttp3.Request.Builder().url(url).headers(headers.build()).tag(tag), body).build();
    }

    public Call call(RequestBody body) {
        return OkGo.getOkHttpClient().newCall(build(body));
    }

    public void execute(final StringCallback callback) {
        call(body()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final Response<String> response = new Response<>(null, e);
                OkGo.runOnMain(() -> callback.onError(response));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response raw) throws IOException {
                final Response<String> response;
                try {
                    String body = callback.convertResponse(raw);
                    response = raw.isSuccessful() ? new Response<>(body, null)
                            : new Response<>(body, new IOException("HTTP " + raw.code()));
                } finally {
                    raw.close();
                }
                OkGo.runOnMain(() -> {
                    if (response.getException() == null) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                });
            }
        });
    }

    protected HttpUrl urlWithParams() {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, Object> param : params) {
            builder.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
        }
        return builder.build();
    }
}
