/*
 * Replacement for OkGo's upload task: posts the request's parameters and files as a multipart
 * form, reports progress as the bytes go out, converts the answer with the request's converter
 * and calls its listeners on the main thread.
 */
package com.lzy.okserver.upload;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class UploadTask<T> {
    private final Request<T, ?> request;
    private final List<UploadListener<T>> listeners = new ArrayList<>();
    private final Progress progress = new Progress();
    private Call call;

    /**
     * The tag is dropped here, unlike OkServer, which keeps it on the task's progress.
     */
    public UploadTask(String tag, Request<T, ?> request) {
        this.request = request;
    }

    public UploadTask<T> register(UploadListener<T> listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Stores nothing here, unlike OkServer, whose save keeps the task's progress in its database.
     */
    public UploadTask<T> save() {
        return this;
    }

    public void start() {
        final RequestBody body = request.body();
        RequestBody counting = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                progress.totalSize = contentLength();
                progress.currentSize = 0;
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    @Override
                    public void write(okio.Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        progress.currentSize += byteCount;
                        progress.fraction = (float) progress.currentSize / progress.totalSize;
                        post(2, null);
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
        post(0, null);
        call = request.call(counting);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                progress.exception = e;
                post(3, null);
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    post(4, request.getConverter().convertResponse(response));
                } catch (IOException e) {
                    progress.exception = e;
                    post(3, null);
                } finally {
                    response.close();
                }
            }
        });
    }

    public void remove() {
        if (call != null) {
            call.cancel();
        }
        post(5, null);
    }

    //0 开始，2 进度，3 失败，4 完成，5 移除
    private void post(final int what, final T result) {
        final Progress snapshot = new Progress();
        snapshot.currentSize = progress.currentSize;
        snapshot.totalSize = progress.totalSize;
        snapshot.fraction = progress.fraction;
        snapshot.exception = progress.exception;
        OkGo.runOnMain(() -> {
            for (UploadListener<T> listener : listeners) {
                switch (what) {
                    case 0: listener.onStart(snapshot); break;
                    case 2: listener.onProgress(snapshot); break;
                    case 3: listener.onError(snapshot); break;
                    case 4: listener.onFinish(result, snapshot); break;
                    default: listener.onRemove(snapshot);
                }
            }
        });
    }
}
