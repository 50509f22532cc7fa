/*
 * Replacement for OkGo's upload server OkUpload (served by no registry here): keeps the upload
 * tasks by tag.
 */
package com.lzy.okserver;

import com.lzy.okgo.request.Request;
import com.lzy.okserver.upload.UploadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class OkUpload {
    private static final OkUpload instance = new OkUpload();
    private final Map<String, UploadTask<?>> taskMap = new LinkedHashMap<>();

    public static OkUpload getInstance() {
        return instance;
    }

    public static <T> UploadTask<T> request(String tag, Request<T, ? extends Request> request) {
        // A repeated tag replaces the task here, unlike OkServer, which returns the existing one.
        UploadTask<T> task = new UploadTask<>(tag, request);
        instance.taskMap.put(tag, task);
        return task;
    }

    //取消并移除所有任务
    public void removeAll() {
        for (UploadTask<?> task : new ArrayList<>(taskMap.values())) {
            task.remove();
        }
        taskMap.clear();
    }
}
