/*
 * Wraps OkGo network calls for two jobs: uploading one file through OkUpload and sending a GET
 * heartbeat carrying app and device fields. Neither method keeps state besides the log tag, and
 * results reach callers only through the upload listener or the log.
 */
package com.zenmevex.http;

import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.convert.StringConvert;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okserver.OkUpload;
import com.lzy.okserver.upload.UploadListener;
import com.lzy.okserver.upload.UploadTask;
import com.zenmevex.common.YGConfig;
import com.zenmevex.mode.AppContenLog;

import java.io.File;

public class ActionService {
    private final String TAG="ActionService";


    /**
     * 单任务上传文件
     * @param url：上传的地址
     * @param file：上传的文件
     */
    public UploadTask<String> uploadFiles(String url, File file, UploadListener<String> listener){
        // Clears every task held by OkUpload before the new one is built, so only this upload
        // stays tracked. The returned task has the listener registered, but this method never
        // starts it.
        OkUpload.getInstance().removeAll();
        // The url serves as the task's tag. The multipart POST sends the file under "file" with a
        // fixed "pri" of 10, and StringConvert turns the reply body into a String.
        UploadTask<String> task = OkUpload.request(url, OkGo.<String>post(url)
                .params("file", file)   // 这里可以上传文件
                .params("pri",  10)
                .converter(new StringConvert())
        ).register(listener);
        return task;
    }

    /**
     * Sends a heartbeat as a GET with the access token header and seven query fields copied from
     * the log object. The reply is only logged, and tag(this) lets OkGo cancel these requests by
     * this instance.
     */
    public void sendHb(String url,AppContenLog appContenLog){
        OkGo.<String>get(url)
                .tag(this)
                .headers("Authorization", YGConfig.ACCESS_TOKEN)
                .params("appType", appContenLog.getAppType())
                .params("appVer", appContenLog.getAppVer())
                .params("mno", appContenLog.getMno())
                .params("osType", appContenLog.getOsType())
                .params("osVer", appContenLog.getOsVer())
                .params("sno", appContenLog.getSno())
                .params("type", appContenLog.getType())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.d(TAG, "onSuccess: "+response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        Log.d(TAG, "onError: "+response.body());
                    }
                });

    }


}
