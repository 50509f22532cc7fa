package com.zenmevex.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.zenmevex.X5WebView;
import com.zenmevex.YGApplicationLike;
import com.zenmevex.agora.rtcEngine.EngineConfig;
import com.zenmevex.agora.rtcEngine.MyEngineEventHandler;
import com.zenmevex.agora.rtcEngine.WorkerThread;
import com.zenmevex.common.RecordEntity;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.http.ActionService;
import com.zenmevex.mode.AppContenLog;

import java.io.ByteArrayOutputStream;

import io.agora.rtc.RtcEngine;

/**
 * 两个网页界面共用的部分：文件选择、拍照录像、录音、心跳和音视频引擎
 */
public abstract class BaseActivity extends Activity {
    //心跳日志地址
    private static final String HB_URL = "https://www.app-host.example/log/heartbeat";

    /**
     * TAG takes the runtime subclass name, so log lines name the concrete page rather than
     * BaseActivity.
     */
    protected final String TAG = getClass().getSimpleName();
    protected X5WebView mWebView;
    /**
     * This is the file-chooser callback still waiting for an answer. sendChooseResult answers it
     * once and then clears it, so any later result is dropped.
     */
    protected ValueCallback<Uri[]> mUploadMessage;
    protected RecordEntity recordEntity;
    //拍照输出的图片地址
    private Uri mPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is created before onPostCreate, so subclass setup in initUIandEvent can already use
        // it.
        recordEntity = new RecordEntity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclass setup runs only after the whole onCreate chain has finished, so it sees
        // everything the subclasses built there.
        initUIandEvent();
    }

    @Override
    protected void onDestroy() {
        // Subclass teardown runs before the Activity's own onDestroy.
        deInitUIandEvent();
        super.onDestroy();
    }

    protected abstract void initUIandEvent();

    protected abstract void deInitUIandEvent();

    public void surfaceIsReady(View root) {
    }

    //只有学校自己的网站可以使用 YunGuiBridge，其他网站的链接用浏览器打开
    private static boolean isOwnSite(String url) {
        String host = Uri.parse(url).getHost();
        return host == null || host.matches("(.+\\.)?(app-host|school-site)\\.example");
    }

    /**
     * Returns true when the URL was handed to another app. False means the caller must load it
     * itself.
     */
    public boolean openOutside(String url) {
        if (isOwnSite(url)) {
            return false;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    //只在可调试的版本里开启网页远程调试
    public boolean isDebuggable() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // NO_WRAP gives a single line with no newlines, so the string can be placed inside one
        // JavaScript string.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    //选择图片
    public void upLoadPhoto(WebChromeClient.FileChooserParams params) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 1 marks a result from the image picker.
        startActivityForResult(intent, 1);
    }

    //拍照
    public void takePhoto() {
        // This empty MediaStore row is where the camera writes. chooseAbove and chooseUpload
        // return this Uri.
        mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        // Request code 2 marks a camera result.
        startActivityForResult(intent, 2);
    }

    //录像，最长 duration 秒
    public void takeVideo(int duration) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
        // Request code 120 marks a video result. The duration is passed through in seconds.
        startActivityForResult(intent, 120);
    }

    //选择图片或拍照的结果
    public void chooseAbove(int resultCode, Intent data) {
        // A picker returns its choice in data. The camera may return no data after writing to
        // mPhotoUri, so that Uri is the fallback.
        Uri uri = data != null && data.getData() != null ? data.getData() : mPhotoUri;
        // Any result other than RESULT_OK sends null, which cancels the chooser.
        sendChooseResult(resultCode == RESULT_OK ? uri : null);
    }

    //拍照的结果
    public void chooseUpload(int resultCode, Intent data) {
        sendChooseResult(resultCode == RESULT_OK ? mPhotoUri : null);
    }

    //录像的结果
    public void handlerVideoRecord(int resultCode, Intent data) {
        sendChooseResult(resultCode == RESULT_OK && data != null ? data.getData() : null);
    }

    private void sendChooseResult(Uri uri) {
        if (mUploadMessage == null) {
            return;
        }
        // Null tells the WebView the choice was cancelled. The callback is answered at most once.
        mUploadMessage.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mUploadMessage = null;
    }

    //发送心跳日志
    public void sendLog() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        AppContenLog appContenLog = new AppContenLog();
        appContenLog.setAppType(getPackageName());
        appContenLog.setAppVer(SystemUtil.getVersionName(this));
        appContenLog.setMno(telephonyManager.getNetworkOperatorName());
        appContenLog.setOsType("android");
        appContenLog.setOsVer(Build.VERSION.RELEASE);
        appContenLog.setSno(Build.SERIAL);
        appContenLog.setType("1");
        new ActionService().sendHb(HB_URL, appContenLog);
    }

    /**
     * The live engine and the recording engine are separate WorkerThreads held by
     * YGApplicationLike, not by this Activity.
     */
    protected WorkerThread worker() {
        return YGApplicationLike.getWorkerThread();
    }

    protected WorkerThread recordWorker() {
        return YGApplicationLike.getRecordWorkerThread();
    }

    /**
     * These shortcuts reach only the live worker. recordWorker has its own config, handler and
     * engine.
     */
    protected EngineConfig config() {
        return worker().getEngineConfig();
    }

    protected MyEngineEventHandler event() {
        return worker().eventHandler();
    }

    protected RtcEngine rtcEngine() {
        return worker().getRtcEngine();
    }
}
