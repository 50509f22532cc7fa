/*
 * Replacement for OkGo's StringConvert: the response body as text.
 */
package com.lzy.okgo.convert;

import java.io.IOException;

public class StringConvert implements Converter<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws IOException {
        return response.body() == null ? null : response.body().string();
    }
}
