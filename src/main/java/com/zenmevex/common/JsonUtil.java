/*
 * Wraps one shared Gson instance, created once in the static block, to turn JSON text into
 * objects, objects into JSON text, and a JSON array into a typed list.
 */
package com.zenmevex.common;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * gson 解析工具类
 */

public class JsonUtil {
    private static Gson mGson;

    static {
        mGson =new Gson();
    }
    public static Object stringToObject(String jsonString, Class classA) {
        return mGson.fromJson(jsonString, classA);
    }
    public static <T>String objectToString(T t){
        return mGson.toJson(t);
    }

    /**
     * json 串 → 对象集合
     */
    public static <T> List<T> stringToList(String jsonString, Class<T> cls) {
        List<T> list = new ArrayList();
        JsonParser parser = new JsonParser();
        // The input must be a JSON array, because getAsJsonArray throws otherwise. Each element is
        // then mapped to cls on its own.
        JsonArray array = parser.parse(jsonString).getAsJsonArray();
        for (JsonElement element : array) {
            T bean = mGson.fromJson(element, cls);
            list.add(bean);
        }
        return list;

    }
}
