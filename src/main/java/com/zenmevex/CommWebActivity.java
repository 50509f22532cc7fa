package com.zenmevex;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.upload.UploadListener;
import com.lzy.okserver.upload.UploadTask;
import com.wang.avi.AVLoadingIndicatorView;
import com.white.progressview.CircleProgressView;
import com.zenmevex.activity.BaseActivity;
import com.zenmevex.agora.live.GridVideoViewContainer;
import com.zenmevex.agora.rtcEngine.AGEventHandler;
import com.zenmevex.agora.rtcEngine.ConstantApp;
import com.zenmevex.agora.sharescreen.SurfaceReadyListener;
import com.zenmevex.agora.sharescreen.service.RecordService;
import com.zenmevex.common.AudioUtil;
import com.zenmevex.common.Call.ProtectCall;
import com.zenmevex.common.JsonUtil;
import com.zenmevex.common.NetStateUtils;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.common.YGConfig;
import com.zenmevex.common.YunGuiSystemLevelSetting;
import com.zenmevex.http.ActionService;
import com.zenmevex.mode.JsEntity;
import com.zenmevex.mode.LiveEntity;
import com.zenmevex.record.YGRecordService;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *通用的网页加载界面
 */

public class CommWebActivity extends BaseActivity implements  SurfaceReadyListener, ProtectCall,AGEventHandler {
    private String mHomeUrl;
    private ImageView iKonw;

    private Button recordBtn;
    private FrameLayout loadingView;
    private AVLoadingIndicatorView avLoadingIndicatorView;

    private RecordService recordService;//屏幕录制服务
    private YGRecordService ygRecordService;
    private FrameLayout shareScreen;
    private MediaProjection mediaProjection;

    private FrameLayout uploadView;//上传视频到服务器
    private CircleProgressView uploadProgress;
    private TextView uploadTxt;

    private static final int RECORD_REQUEST_CODE = 101;
    private static final int STORAGE_REQUEST_CODE = 102;
    private static final int AUDIO_REQUEST_CODE = 103;
    private static final int YGRECORD_REQUEST_CODE = 104;

    private MediaProjectionManager projectionManager;


    private FrameLayout protectView;

    private List<String> loadHistoryUrls = new ArrayList<>();



    //实时视频聊天
    private ConstraintLayout myConstraintLayout;
    private GridVideoViewContainer mGridVideoViewContainer;
    private String channelNameString="1000";
    private int userId=0;
    //记录录屏的用户的userId
    private int recordUserId=0;


    //录制视频上传转码地址
    private String upLoadUrl = "https://fs.school-site.example/file/upload/course";


    private ServiceConnection ygconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 获取屏幕分辨率
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 获取录屏Service的控制类
            YGRecordService.RecordBinder binder = (YGRecordService.RecordBinder) service;
            ygRecordService = binder.getRecordService();
            // 传入屏幕信息
            ygRecordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 获取屏幕分辨率
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // 获取录屏Service的控制类
            RecordService.RecordBinder binder = (RecordService.RecordBinder) service;
            recordService = binder.getRecordService();
            // 传入屏幕信息
            recordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
            // 传入绑定完成回调方法
            recordService.setSurfaceReadyListener(CommWebActivity.this);

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    private X5WebView newWebView = null;

    private boolean isLock = false;

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: 停止了");
        //离开应用程序，开启虚拟导航
        if (mHomeUrl.indexOf("www.school-site.example/class/") > -1) {
            NetStateUtils.unLockVirtual(getApplicationContext());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onStop: 启动了");

        if (mHomeUrl.indexOf("www.school-site.example/class/") > -1) {
            NetStateUtils.lockVirtual(getApplicationContext());
            //恢复用户直播视频
            if (myTempLive != null){
                recoeverLive();
            }

        }

    }
    //视频录制完毕，重新开启视频
    private void recoeverLive(){
        if (!StringUtils.isEmpty(myTempLive.video) || !StringUtils.isEmpty(myTempLive.audio)){
            //恢复视频
            JsEntity jsEntity = new JsEntity();
            jsEntity.method = "recoeverLive";
            jsEntity.data = myTempLive;
            sendNative2JS(jsEntity);
            myTempLive = null;
        }
    }


    @Override
    public void cancelUser(int uid) {
        mWebView.evaluateJavascript("javascript:jsGetLiveFromNative("+uid+")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }




    @Override
    public void protectBack() {
    }

    @Override
    public void screenShotBack(Bitmap bitmap) {

        int screenWidth = ScreenUtils.getScreenWidth();
        int screenHeight = ScreenUtils.getScreenHeight();

        float mx = (float) SystemUtil.px2dp(getApplicationContext(), screenWidth) / (float) screenWidth;
        float my = (float) SystemUtil.px2dp(getApplicationContext(), screenHeight) / (float) screenHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(mx, my);
        Log.d(TAG, "run: " + mx);
        bitmap=Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight, matrix, false);
        String base64 = bitmapToBase64(bitmap);
        String img = "data:image/jpeg;base64," + base64;
        JSONObject data = new JSONObject();

        try {
            data.put("method", "1");
            data.put("data", img);
            mWebView.evaluateJavascript("javascript:jsGetCaptureFromNative("+data+")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();
        setContentView(R.layout.activity_comm_web);

        projectionManager = (MediaProjectionManager) getSystemService
                (Context.MEDIA_PROJECTION_SERVICE);
        mHomeUrl = bundle.getString("url");

        if (mHomeUrl.indexOf("www.school-site.example/class/") > -1) {
            //保持屏幕常亮
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            //获取电源锁
            NetStateUtils.acquireWakeLock();
            //关闭虚拟导航
            NetStateUtils.lockVirtual(getApplicationContext());

        }

    }




    @Override
    protected void initUIandEvent() {
        onInit();
    }

    @Override
    protected void deInitUIandEvent() {
        doLeaveChannel();
        event().removeEventHandler(this);
        mUidsList.clear();
    }

    private void doLeaveChannel() {
        joinSuccess = false;
        worker().leaveChannel(config().mChannel);
        worker().preview(false, null, userId);
    }


    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mHomeUrl.indexOf("www.school-site.example/class/") > -1) {
            NetStateUtils.releaseWakeLock();
        }

        this.destroyWebView();
        this.destroyMyWebView();
        super.onDestroy();
        unbindService(connection);
        unbindService(ygconnection);
    }

    public void destroyWebView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    public void gotoFinish() {
        this.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLock) {
                Toast.makeText(getApplicationContext(), "您的屏幕已被锁定", Toast.LENGTH_LONG).show();
                return true;
            } else {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    private void onInit() {
        event().addEventHandler(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {

        }
        uploadProgress = findViewById(R.id.upload_progress);
        uploadView = findViewById(R.id.upLoadView);
        uploadTxt = findViewById(R.id.upload_txt);
        mWebView = findViewById(R.id.webView1);
        mWebView.setWebContentsDebuggingEnabled(isDebuggable());


        mGridVideoViewContainer = findViewById(R.id.grid_video_view_container);
        shareScreen = findViewById(R.id.shareScreen);
        mGridVideoViewContainer.setVisibility(View.INVISIBLE);
        myConstraintLayout = findViewById(R.id.myConstraintLayout);

        initWebView();

        protectView = findViewById(R.id.protectView1);
        protectView.setVisibility(View.INVISIBLE);
        iKonw = findViewById(R.id.iKonw1);
        iKonw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protectView.setVisibility(View.INVISIBLE);
            }
        });
        loadingView = findViewById(R.id.loadingView1);
        avLoadingIndicatorView = findViewById(R.id.avi1);

        //加载镜像流截图功能
        SystemUtil.getInstance(this).setProtectCall(this);

        Intent intent = new Intent(this, RecordService.class);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        Intent ygintent = new Intent(this, YGRecordService.class);
        bindService(ygintent, ygconnection, Context.BIND_AUTO_CREATE);

    }

    //视频上传时显示
    private void uploadLoading() {
        uploadView.setVisibility(View.VISIBLE);
        uploadProgress.setProgress(0);
        uploadTxt.setText("正在上传视频中...");
    }

    private void hideUploadLoading() {
        uploadView.setVisibility(View.INVISIBLE);
        uploadProgress.setProgress(0);
    }

    private void loading() {
        loadingView.setVisibility(View.VISIBLE);
        avLoadingIndicatorView.show();
    }

    private void hideLoading() {
        loadingView.setVisibility(View.INVISIBLE);
        avLoadingIndicatorView.hide();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 || requestCode == 2) {
            chooseAbove(resultCode, data);
            return;
        } else if (requestCode == 201) {//截屏
            if (resultCode == RESULT_OK && data != null) {
                //执行截屏
                parseData(data);
            }
            return;
        } else if (requestCode == 120) {//录像
            handlerVideoRecord(resultCode, data);
            return;
        } else if (requestCode == 200) {//拍照
            return;
        } else if (requestCode == RECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                doLeaveChannel();
                isRecord = true;
                recordService.setChannelName(channelNameString);
                recordService.setUserId(recordUserId);
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                recordService.setMediaProject(mediaProjection);
                recordService.setWorkerThread(recordWorker());
                recordService.startRecord();

            }
            else if (resultCode==RESULT_CANCELED){
                 //通知前端用户取消了
                 mWebView.evaluateJavascript("javascript:jsGetMessageFromNative()", new ValueCallback<String>() {
                     @Override
                     public void onReceiveValue(String s) {

                     }
                 });
            }
        } else if (requestCode == YGRECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {

                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                ygRecordService.setMediaProject(mediaProjection);
                ygRecordService.startRecord();

            }
        }
    }
    private void parseData(Intent data) {
        MediaProjection mMediaProjection = projectionManager.getMediaProjection(RESULT_OK, data);
        final ImageReader mImageReader = ImageReader.newInstance(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(), PixelFormat.RGBA_8888, 1);
        VirtualDisplay mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-mirror", ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight(), Resources.getSystem().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
        Handler mHandler = new Handler();
        //等待画面输出到ImageReader后再取图
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    Image mImage = mImageReader.acquireLatestImage();
                    int width = mImage.getWidth();
                    int height = mImage.getHeight();
                    Image.Plane[] planes = mImage.getPlanes();
                    ByteBuffer buffer = planes[0].getBuffer();
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    int rowPadding = rowStride - pixelStride * width;
                    bitmap = Bitmap.createBitmap(width+rowPadding/pixelStride , height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);

                    float mx = (float) SystemUtil.px2dp(getApplicationContext(), width) / (float) width;
                    float my = (float) SystemUtil.px2dp(getApplicationContext(), height) / (float) height;

                    Matrix matrix = new Matrix();
                    matrix.postScale(mx, my);
                    Log.d(TAG, "run: " + mx);

                    bitmap=Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

                    mImage.close();
                    String base64 = bitmapToBase64(bitmap);
                    String img = "data:image/jpeg;base64," + base64;
                    JSONObject data = new JSONObject();
                    data.put("method", "1");
                    data.put("data", img);
                    mWebView.evaluateJavascript("javascript:jsGetCaptureFromNative("+data+")", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mImageReader != null) {
                        mImageReader.close();
                    }
                    if (mMediaProjection != null) {
                        mMediaProjection.stop();
                    }
                    if (mVirtualDisplay != null) {
                        mVirtualDisplay.release();
                    }
                }
            }
        }, 300);

    }

    /**
     * 截屏
     */
    @SuppressLint("WrongConstant")
    private void screenShot() {
        // 5.0以上才可以截屏
        if (Build.VERSION.SDK_INT >= 21) {
            // 获取截屏权限
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, 201);

        } else {
            Log.e("TAG", "版本过低,无法截屏");
            return;
        }
    }
    private String capture() {
        View view = mWebView;
        String encodedImage = "";
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

        if (bitmap != null) {
            encodedImage = bitmapToBase64(bitmap);

            view.destroyDrawingCache();
        }
        String img = "data:image/jpeg;base64," + encodedImage;
        return img;
    }





    public boolean startNewActivity(Message resultMsg) {
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        if (newWebView == null) {
            newWebView = new X5WebView(getApplicationContext());

            newWebView.setWebChromeClient(new WebChromeClient(){


            });

            newWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // 新窗口中的链接在新的界面中打开
                    if (this!=null)
                    {
                        if (!openOutside(url)) {
                            Intent intent = new Intent(CommWebActivity.this,
                                    CommWebActivity.class);
                            intent.putExtra("url", url);
                            CommWebActivity.this.startActivity(intent);
                        }
                        CommWebActivity.this.destroyMyWebView();//newWebView将会移除
                    }
                    return true;
                }

            });
        }

        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    public void destroyMyWebView() {
        if (newWebView != null) {
            newWebView.stopLoading();
            newWebView.clearHistory();
            newWebView.clearCache(true);
            newWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            newWebView.destroy();
            newWebView = null;
        }
    }

    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("1", "shouldOverrideUrlLoading: " + url);
                return openOutside(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                Log.d("onPageFinished", "onPageFinished: " + url);
                //离开课堂页面时停止屏幕分享
                if (!url.contains("class")) {
                    stopRecord();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return startNewActivity(resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                gotoFinish();
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
                        && fileChooserParams.getAcceptTypes().length > 0) {
                    Log.d(TAG, "onShowFileChooser: " + fileChooserParams.getAcceptTypes()[0]);
                    String acceptType = fileChooserParams.getAcceptTypes()[0];
                    if (acceptType.equals("image/*")) {
                        upLoadPhoto(fileChooserParams);
                    } else if (acceptType.startsWith("video/")) {
                        //录像，暂停自己的直播视频
                        String limit = acceptType.replace("video/", "");
                        int duration = limit.matches("\\d+") ? Integer.parseInt(limit) : 0;
                        takeVideo(duration);
                        if (myLive != null && !StringUtils.isEmpty(myLive.video)) {
                            myTempLive = new LiveEntity();
                            myTempLive.video = myLive.video;
                            myTempLive.audio = myLive.audio;
                            cancelUser(userId);
                        }
                    } else {
                        //拍照，暂停自己的直播视频
                        takePhoto();
                        if (myLive != null && !StringUtils.isEmpty(myLive.video)) {
                            myTempLive = new LiveEntity();
                            myTempLive.video = myLive.video;
                            myTempLive.audio = myLive.audio;
                            cancelUser(userId);
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }
        });
        mWebView.addJavascriptInterface(new JsCallNative(), "YunGuiBridge");
        WebSettings webSetting = mWebView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE).getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        //延时加载首页
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWebView != null && !StringUtils.isEmpty(mHomeUrl)) {
                    mWebView.loadUrl(mHomeUrl);
                }
            }
        }, 1000);
        loadHistoryUrls.add(mHomeUrl);
        //把触摸事件转发给前端，书写模式下拦截手写笔和手指的事件
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double x = SystemUtil.px2dp(v.getContext(), event.getX());
                double y = SystemUtil.px2dp(v.getContext(), event.getY());
                int toolType = event.getToolType(0);
                JSONObject data = new JSONObject();
                try {
                    data.put("action", event.getAction());
                    data.put("x", x);
                    data.put("y", y);
                    data.put("toolType", toolType);
                    JsEntity jsEntity = new JsEntity();
                    jsEntity.method = "draw";
                    jsEntity.data = data;
                    sendNative2JS(jsEntity);
                    Log.d("onTouch", "onTouch: -" + (int) x + "-" + (int) y + "-" + event.getAction());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isWrite) {
                    if (toolType == MotionEvent.TOOL_TYPE_FINGER) {
                        return true;
                    }
                    if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                        return true;
                    }
                    return toolType == MotionEvent.TOOL_TYPE_UNKNOWN;
                }
                return false;
            }
        });
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();
    }



    private boolean isWrite = false;

    //js调用原生的方法
    public class JsCallNative {
        @JavascriptInterface//sdk17版本以上加上注解
        public String sendMessage2Native(String method, String data) {

            if (method.equals("setLight")) {

                YunGuiSystemLevelSetting.getInstants(getApplicationContext()).saveScreenBrightness(Integer.parseInt(data));
            } else if (method.equals("setAudio")) {
                AudioUtil.getInstance(getApplicationContext()).setMediaVolume(Integer.parseInt(data));

            } else if (method.equals("capture")) {
                Log.d(TAG, "sendMessage2Native: 开始截屏");
                if (NetStateUtils.isSystemTeacher()) {
                    //穿透方式截屏
                    NetStateUtils.screenShot(getApplicationContext());
                } else {
                    screenShot();  //录像方式截屏
                }
            } else if (method.equals("getLight")) {
                int brightness = YunGuiSystemLevelSetting.getInstants(getApplicationContext()).getScreenBrightness();
                return (int) (brightness / 2.55) + "";
            } else if (method.equals("getAudio")) {

                return AudioUtil.getInstance(getApplicationContext()).getMediaVolume() * 100 / AudioUtil.getInstance(getApplicationContext()).getMediaMaxVolume() + "";
            } else if (method.equals("goback") || method.equals("goBack")) {
                NetStateUtils.unLockWake(getApplicationContext());
                NetStateUtils.unLockVirtual(getApplicationContext());
                CommWebActivity.this.finish();
                return "";
            } else if (method.equals("getSystem")) {
                //关闭虚拟导航
                NetStateUtils.lockVirtual(getApplicationContext());
                return "AndroidTest";
            } else if (method.equals("getSupportDraw")) {
                return "true";
            } else if (method.equals("setWrite")) {
                isWrite = Boolean.parseBoolean(data);
            } else if (method.equals("setShare")) {
                //开启屏幕分享
                if (!StringUtils.isEmpty(data)){
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        channelNameString = jsonObject.getString("channel");
                        recordUserId = jsonObject.getInt("id");
                        startRecord();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {//停止屏幕分享
                    stopRecord();
                }

            } else if (method.equals("shareState")) {
                //视频截屏开启 上传用户id给原生
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    recordUserId = jsonObject.getInt("streamId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (method.equals("lockStatus")) {//锁屏
                Log.d(TAG, "sendMessage2Native: " + method + data);
                if (data.equals("lock")) {
                    isLock = true;
                    NetStateUtils.lockScreen(getApplicationContext());
                } else {
                    isLock = false;
                    NetStateUtils.unLockWake(getApplicationContext());
                }
            } else if (method.equals("setLive")) {
                //视频聊天设置音视频
                Message message=new Message();
                message.what=1;
                message.obj=data;
                handler.sendMessage(message);
            } else if (method.equals("setLeft")) {
                Message message=new Message();
                message.what=2;
                message.obj=data;
                handler.sendMessage(message);
            } else if (method.equals("teacherChannel")) {
                //告诉原生老师的ID
                Message message=new Message();
                message.what=3;
                message.obj=data;
                handler.sendMessage(message);
            } else if (method.equals("setPermit")) {
                //告诉原生所有连麦用户的ID
                Message message=new Message();
                message.what=4;
                message.obj=data;
                handler.sendMessage(message);
            } else if (method.equals("startRecord")) {
                recordEntity.setPath("webView", "" + System.currentTimeMillis());
                recordEntity.startRecord();

            } else if (method.equals("stopRecord")) {
                return recordEntity.endRecord();
            } else if (method.equals("starNativeRecord")) {
                startYGRecord();
            } else if (method.equals("pauseNativeRecord")) {
                pauseYGRecord();
            } else if (method.equals("stopNativeRecord")) {
                Message message=new Message();
                message.what=5;
                message.obj=data;
                handler.sendMessage(message);
            } else if (method.equals("resumeNativeRecord")) {
                resumeYGRecord();
            } else if (method.equals("accessToken")) {
                YGConfig.ACCESS_TOKEN = data;
                sendLog();

            }

            return "";
        }
    }

    private Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                //收集音视频信息
                try {
                    JSONObject jsonObject = new JSONObject((String) msg.obj);
                    channelNameString = jsonObject.getString("channel");
                    userId = jsonObject.getInt("id");
                    String audio = jsonObject.getString("audio");
                    String video = jsonObject.getString("video");

                    if (myLive!=null){
                        myLive.audio = audio;
                        myLive.video = video;
                    }else {
                        myLive =new LiveEntity();
                        myLive.audio = audio;
                        myLive.video = video;
                        myLive.userId = userId;
                    }

                    boolean isAudio = false;
                    boolean isVideo = false;

                    if (!StringUtils.isEmpty(audio)&&audio.indexOf("PC")<=-1){
                        isAudio = true;
                    }
                    if (!StringUtils.isEmpty(video)&&video.indexOf("PC")<=-1){
                        isVideo = true;
                    }
                    //判断是否正在录像
                    if (recordService.isRunning()){
                       cancelUser(userId);
                       Toast.makeText(getApplicationContext(),"录像过程中无法开启摄像头音视频",Toast.LENGTH_LONG).show();
                    }else {
                        //开启音视频
                        live(isAudio, isVideo);
                        //判断是否有替换
                        checkReplace();
                        //刷新用户连麦区域
                        updateVideoList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            else if(msg.what == 2){

                isLeft =!Boolean.valueOf((String)msg.obj);

                setVideoPosition();
            }
            else if (msg.what==3){//设置老师
                teacher = (LiveEntity) JsonUtil.stringToObject((String)msg.obj,LiveEntity.class);
                //判断老师视频流是否隐藏
                checkHide();

                updateVideoList();
            }
            else if (msg.what==4){//设置连麦用户
                permits = JsonUtil.stringToList((String)msg.obj,LiveEntity.class);
                updateVideoList();

            }
            else if (msg.what==5){
                //结束录制，进行视频转码，上传业务服务器
                stopYGRecord();

            }
        }
    };

    private List<LiveEntity> permits = new ArrayList<>();


    private void startRecord() {
        if (recordService.isRunning()) {
            recordService.stopRecord();
        } else {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_CODE);
        }
    }

    private void startYGRecord() {
        if (ygRecordService.isRunning()) {
            ygRecordService.stopRecord();
        } else {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), YGRECORD_REQUEST_CODE);
        }

    }
    private void pauseYGRecord() {
        if (ygRecordService.isRunning()) {
            ygRecordService.pasuse();
        }

    }
    private void resumeYGRecord() {
        if (ygRecordService.isRunning()) {
            ygRecordService.resume();
        }

    }

    private void stopYGRecord() {
        if (ygRecordService.isRunning()) {
            if(ygRecordService.stopRecord()){
                createUploadTask(new File(ygRecordService.getCurUrl()));
            }

        }

    }

    private void createUploadTask(File file){

        UploadTask<String> task = new ActionService().uploadFiles(upLoadUrl, file,
                new UploadListener<String>(upLoadUrl + System.currentTimeMillis()) {
                    @Override
                    public void onStart(Progress progress) {
                        uploadLoading();
                    }

                    @Override
                    public void onProgress(Progress progress) {
                        Log.d(TAG, "onProgress: " + progress.currentSize);
                        uploadProgress.setProgress((int) (progress.fraction * 100));
                        if (progress.fraction == 1) {
                            uploadTxt.setText("正在转码视频，请耐心等待...");
                        }
                    }
                    @Override
                    public void onError(Progress progress) {
                        Log.d(TAG, "onError: " + progress.exception.getMessage());
                        hideUploadLoading();
                        Toast.makeText(getApplicationContext(), "文件转换失败", Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onFinish(String s, Progress progress) {
                        Log.d(TAG, "onFinish: " + s);
                        hideUploadLoading();
                        Toast.makeText(getApplicationContext(), "文件转换成功", Toast.LENGTH_LONG).show();
                        JSONObject data = null;
                        try {
                            data = new JSONObject(s);
                            JsEntity jsEntity = new JsEntity();
                            jsEntity.method = "uploadUrl";
                            jsEntity.data = data;

                            sendNative2JS(jsEntity);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onRemove(Progress progress) {

                    }
                });
        task.save();
        task.start();

    }

    private void stopRecord() {
        if (recordService.isRunning()) {
            recordService.stopRecord();
        }
    }
    private void checkHide(){
        //老师的流是否替换过用户本地流
        if (teacher!=null&&myLive!=null){
            if (myLive.userId%1000000000 == teacher.userId%1000000000&&
                    teacher.isPc()){
                //置为初始化
                live(false,false);
            }
        }
    }
    private boolean isTeacher(){
        return teacher != null && userId%1000000000 == teacher.userId % 1000000000;
    }
    private void checkReplace(){
        if (teacher!=null&&myLive!=null){
            if (myLive.userId%1000000000 == teacher.userId%1000000000) {
                teacher.audio = myLive.audio;
                teacher.video = myLive.video;
            }
        }
    }
    private LiveEntity myLive;
    private LiveEntity teacher;
    private LiveEntity myTempLive;
    private void sendNative2JS(JsEntity jsEntity){
        mWebView.evaluateJavascript("javascript:nativeToJS&&nativeToJS("+JsonUtil.objectToString(jsEntity)+")", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {

            }
        });
    }
    private void updateVideoList(){
        if (teacher!=null){
            if (StringUtils.isEmpty(teacher.video)){
                boolean isPubShare = false;
                for(LiveEntity permit :permits ){
                    if(!StringUtils.isEmpty(permit.video)){
                        isPubShare = true;
                        break;
                    }
                }
                if (isPubShare){//公开场景
                    mGridVideoViewContainer.setVisibility(View.VISIBLE);
                }else {
                    mGridVideoViewContainer.setVisibility(View.INVISIBLE);
                }
            }else {
                mGridVideoViewContainer.setVisibility(View.VISIBLE);
            }
        }
        if (myLive!=null&&myLive.getShow() ==1){
            //开启图像
            mGridVideoViewContainer.setVisibility(View.VISIBLE);
        }
        if (mUidsList.size()>0){
            mGridVideoViewContainer.initViewContainer(getApplicationContext(), userId, mUidsList,myLive,teacher,permits);
        }
    }
    private void live(boolean isAudio, boolean isVideo) {

        doConfigEngine(Constants.CLIENT_ROLE_BROADCASTER);
        if (!joinSuccess){
            initLive();
        }

        rtcEngine().setLocalVideoMirrorMode(Constants.VIDEO_MIRROR_MODE_DISABLED);
        rtcEngine().muteLocalAudioStream(!isAudio);
        rtcEngine().muteLocalVideoStream(!isVideo);
    }

    private boolean isLeft = false;
    private int index=1;
    private void setVideoPosition(){
        if (isLeft){
            ConstraintSet constraintSet=new ConstraintSet();
            constraintSet.clone(myConstraintLayout);
            constraintSet.connect(mGridVideoViewContainer.getId(),ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START,0);
            constraintSet.connect(mGridVideoViewContainer.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,SystemUtil.dp2px(this,42));
            constraintSet.applyTo(myConstraintLayout);
        }
        else {
            ConstraintSet constraintSet=new ConstraintSet();
            constraintSet.clone(myConstraintLayout);
            constraintSet.connect(mGridVideoViewContainer.getId(),ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START,SystemUtil.dp2px(this,82));
            constraintSet.connect(mGridVideoViewContainer.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,SystemUtil.dp2px(this,42));
            constraintSet.applyTo(myConstraintLayout);
        }

    }

    private boolean joinSuccess = false;
    private void initLive(){
        SurfaceView local = RtcEngine.CreateRendererView(getApplicationContext());
        rtcEngine().setupLocalVideo(new VideoCanvas(local, VideoCanvas.RENDER_MODE_FIT, userId));
        local.setZOrderOnTop(true);
        local.setZOrderMediaOverlay(true);
        mUidsList.put(userId, local);

        mGridVideoViewContainer.destroyAdapter();
        mGridVideoViewContainer.initViewContainer(getApplicationContext(), userId, mUidsList, myLive,teacher,permits);
        worker().preview(true, local, userId);
        config().mUid = userId;
        worker().joinChannel(channelNameString, config().mUid);
        joinSuccess = true;
    }
    private void doConfigEngine(int cRole) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int prefIndex = pref.getInt("pref_profile_index", 2);
        if (prefIndex > ConstantApp.VIDEO_PROFILES.length - 1) {
            prefIndex = 2;
        }

        int vProfile = ConstantApp.VIDEO_PROFILES[prefIndex];

        worker().configEngine(cRole, vProfile);
    }
    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {

    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        doRemoveRemoteUi(uid);
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {

    }



    @Override
    public void onUserJoined(final int uid, int elapsed) {
        doRenderRemoteUi(uid);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public void surfaceIsReady(View root) {
    }

    private HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();
    private long curTime = 0;
    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // remove cache
                mUidsList.remove(uid);

                // release canvia's surface
                if (uid == recordUserId ){
                    shareScreen.removeAllViews();
                }else {
                    mGridVideoViewContainer.initViewContainer(getApplicationContext(), config().mUid, mUidsList,myLive,teacher,permits);
                    int num = mUidsList.size();
                    for (int i = 0; i < num; i++) {
                        if (mGridVideoViewContainer.getItem(i)!=null){
                            int peerUid = mGridVideoViewContainer.getItem(i).mUid;
                            if (config().mUid != peerUid) {
                                rtcEngine().setRemoteVideoStreamType(peerUid, io.agora.rtc.Constants.VIDEO_STREAM_HIGH);
                            }
                        }

                    }
                }
            }
        });
    }
    private void doRenderRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);
                mUidsList.put(uid, surface);
                if (config().mUid == uid) {
                    rtcEngine().setupLocalVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                } else {
                    rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                }
                if (uid == recordUserId ){
                    shareScreen.addView(surface,new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
                }else {
                    mGridVideoViewContainer.initViewContainer(getApplicationContext(), config().mUid, mUidsList,myLive,teacher,permits);
                    int num = mUidsList.size();
                    for (int i = 0; i < num; i++) {
                        if (mGridVideoViewContainer.getItem(i)!=null){
                            int peerUid = mGridVideoViewContainer.getItem(i).mUid;
                            if (config().mUid != peerUid) {
                                rtcEngine().setRemoteVideoStreamType(peerUid, io.agora.rtc.Constants.VIDEO_STREAM_HIGH);
                            }
                        }

                    }
                }

            }
        });
    }
    private boolean isRecord = false;

}
