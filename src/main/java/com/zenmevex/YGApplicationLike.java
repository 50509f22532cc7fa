/*
 * Application delegate run through Tinker's DefaultApplicationLike. When the base context attaches
 * it installs MultiDex; on create it sets up Bugly with a channel from WalleChannelReader, creates
 * a temp directory recorded in SystemUtil.TEMP_PATH, and stores the host application for static
 * access. Two independent WorkerThread instances, one for streaming and one for screen sharing,
 * are created on first request and then shared by the whole process.
 */
package com.zenmevex;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.meituan.android.walle.WalleChannelReader;
import com.tencent.bugly.Bugly;
import com.tencent.tinker.loader.app.DefaultApplicationLike;
import com.zenmevex.agora.rtcEngine.WorkerThread;
import com.zenmevex.common.SystemUtil;

import java.io.File;

public class YGApplicationLike extends DefaultApplicationLike {
    /**
     * Null until onCreate runs; getAppApplication and both WorkerThread getters rely on it being
     * set first.
     */
    private static AppAplication mApplication;

    private static WorkerThread mWorkerThread;
    private static WorkerThread mRecordWorkerThread;

    public static AppAplication getAppApplication() {
        return mApplication;
    }

    //直播用的音视频引擎，进程内只创建一次
    public static synchronized WorkerThread getWorkerThread() {
        // synchronized on the class, so racing first callers still create one instance, built with
        // whatever mApplication holds at that moment.
        if (mWorkerThread == null) {
            mWorkerThread = new WorkerThread(mApplication);
        }
        return mWorkerThread;
    }

    //屏幕分享用的第二个音视频引擎
    public static synchronized WorkerThread getRecordWorkerThread() {
        if (mRecordWorkerThread == null) {
            mRecordWorkerThread = new WorkerThread(mApplication);
        }
        return mRecordWorkerThread;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        initBugly();
        // Assigned after initBugly, so code run during Bugly setup sees no application here.
        mApplication = (AppAplication) getApplication();
    }
    public YGApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex is installed as the base context attaches so classes in secondary dex files
        // load before onCreate.
        MultiDex.install(base);
    }

    @TargetApi(14)
    public void registerActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callbacks) {
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }


    /**
     * 远程升级 bugely
     */
    private void initBugly(){
        //设置渠道
        String channel = WalleChannelReader.getChannel(getApplication(),"ygxt");
        // WalleChannelReader returns "ygxt" when the APK carries no channel.
        Bugly.setAppChannel(getApplication(), channel);
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", false);

        String path = "";
        // With external storage mounted the path ends up as the external cache dir, since the
        // second assignment replaces the first; otherwise the internal files dir is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = getApplication().getExternalFilesDir(null).getPath();
            path=getApplication().getExternalCacheDir().getPath();
        } else {
            path = getApplication().getFilesDir().getPath();
        }
        SystemUtil.TEMP_PATH = path;
        // mkdirs creates the directory and any missing parents.
        new File(SystemUtil.TEMP_PATH).mkdirs();

    }
}
