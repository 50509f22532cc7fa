/*
 * Replacement for OkGo's StringCallback: the answer as text, on the main thread.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Response;

import java.io.IOException;

public abstract class StringCallback {
    public String convertResponse(okhttp3.Response response) throws IOException {
        return new StringConvert().convertResponse(response);
    }

    public abstract void onSuccess(Response<String> response);

    public void onError(Response<String> response) {
        if (response.getException() != null) {
            response.getException().printStackTrace();
        }
    }
}
