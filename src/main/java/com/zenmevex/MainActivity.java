/*
 * Hosts the app's web front end in an X5WebView and lets page script drive native features through
 * a bridge object. onCreate only fetches the projection manager, and initUIandEvent runs onInit,
 * which wires the views, loads the home page, binds RecordService and starts an update check. Page
 * script calls sendMessage2Native to set or read brightness and volume, snapshot the page, or pass
 * a channel and user id and start screen sharing. startRecord asks the user for capture consent,
 * and onActivityResult hands the granted MediaProjection to the bound service. Pop-up window
 * requests get a second web view that reroutes its first navigation elsewhere.
 */
package com.zenmevex;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allenliu.versionchecklib.callback.APKDownloadListener;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.CustomDownloadingDialogListener;
import com.allenliu.versionchecklib.v2.callback.CustomVersionDialogListener;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.blankj.utilcode.util.StringUtils;
import com.wang.avi.AVLoadingIndicatorView;
import com.zenmevex.activity.BaseActivity;
import com.zenmevex.activity.BaseDialog;
import com.zenmevex.agora.sharescreen.SurfaceReadyListener;
import com.zenmevex.agora.sharescreen.service.RecordService;
import com.zenmevex.common.AudioUtil;
import com.zenmevex.common.Call.ProtectCall;
import com.zenmevex.common.JsonUtil;
import com.zenmevex.common.NetStateUtils;
import com.zenmevex.common.SystemUtil;
import com.zenmevex.common.YGConfig;
import com.zenmevex.common.YunGuiSystemLevelSetting;
import com.zenmevex.mode.AppVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SurfaceReadyListener, ProtectCall {
    private List<String> loadHistoryUrls = new ArrayList<>();

    /**
     * Request code for the screen-capture consent screen; onActivityResult checks it together with
     * RESULT_OK or RESULT_CANCELED.
     */
    private final static int RECORD_REQUEST_CODE = 101;
    private final static int STORAGE_REQUEST_CODE = 102;
    private final static int AUDIO_REQUEST_CODE = 103;

    /**
     * Assigned in checkUpdate from the request call and then configured further before the mission
     * is run.
     */
    private DownloadBuilder builder;
    /**
     * Page loaded into the main web view by initWebView.
     */
    private String mHomeUrl = "https://www.app-host.example/hd/#/";
    /**
     * The single pop-up web view, created on the first window request and reset to null by
     * destroyMyWebView, so the next request builds a fresh one.
     */
    private X5WebView newWebView = null;
    /**
     * Layout container that holds mWebView; destroyWebView empties it before destroying the view.
     */
    private ViewGroup mViewParent;
    private MediaProjection mediaProjection;
    private MediaProjectionManager projectionManager;
    /**
     * Filled only when the bound service connects, so until then stopRecord and startRecord return
     * at once and do nothing.
     */
    private RecordService recordService;
    /**
     * Channel name and user id from the last setShare call, kept in fields because consent comes
     * back later in onActivityResult, where they are passed to the service.
     */
    private String channelNameString;
    private int userId;
    /**
     * Overlay that protectBack shows and a tap on iKonw hides; onInit starts it invisible.
     */
    private FrameLayout protectView;
    private ImageView iKonw;
    private TextView versionTxt;
    private FrameLayout loadingView;
    private AVLoadingIndicatorView avLoadingIndicatorView;
    @Override
    public void cancelUser(int uid) {

    }

    /**
     * Reached through ProtectCall once onInit has registered this activity with SystemUtil; it
     * covers the page with the overlay.
     */
    @Override
    public void protectBack() {
        protectView.setVisibility(View.VISIBLE);
    }

    @Override
    public void screenShotBack(Bitmap bitmap) {

    }

    /**
     * View setup happens later in onInit, run from initUIandEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Needed later both to build the consent intent and to turn the granted result into a
        // MediaProjection.
        projectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
    }

    @Override
    protected void initUIandEvent() {
        onInit();
    }

    @Override
    protected void deInitUIandEvent() {

    }

    /**
     * Gets the RecordService instance from the binder, gives it the screen's pixel width, height
     * and density so capture matches the display, and makes this activity its surface-ready
     * listener.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DisplayMetrics metrics = new DisplayMetrics();
            // Metrics are read when the connection is made, so capture uses the display size at
            // that moment.
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            recordService = ((RecordService.RecordBinder) service).getRecordService();
            recordService.setConfig(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
            recordService.setSurfaceReadyListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both web views are torn down before the service is unbound.
        destroyWebView();
        destroyMyWebView();
        // Releases the binding made in onInit; with BIND_AUTO_CREATE the system may stop the
        // service once no binding is left.
        unbindService(connection);
    }
    /**
     * Stops loading, clears history and cache, loads an empty page, destroys the view and nulls
     * the field so startNewActivity makes a new one; it also runs from the pop-up's own URL
     * handler after its first navigation.
     */
    public void destroyMyWebView(){
        if (newWebView != null) {
            newWebView.stopLoading();
            newWebView.clearHistory();
            newWebView.clearCache(true);
            newWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            newWebView.destroy();
            newWebView = null;
        }
    }
    /**
     * Same teardown as destroyMyWebView for the main view, but first detaches all children from
     * the container so the destroyed view is no longer in the layout.
     */
    public void destroyWebView() {
        if (mViewParent != null)
            mViewParent.removeAllViews();
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Back walks through the main view's history; only when there is none left does it call
     * onBackPressed and fall through to default handling. Example: after two in-page navigations,
     * two presses step back and the third leaves.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void onInit() {
        // Views are looked up before initWebView runs because it adds the page into mViewParent
        // and its callbacks use loadingView; the service bind and update check follow the page
        // load.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {

            // Build.VERSION.SDK is the API level as text; if parsing throws, the exception is
            // swallowed and the hardware-acceleration flag is simply not set.
            if (Integer.parseInt(Build.VERSION.SDK) >= 11) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        } catch (Exception e) {

        }
        mViewParent = findViewById(R.id.webView1);
        protectView = findViewById(R.id.protectView);
        protectView.setVisibility(View.INVISIBLE);
        iKonw = findViewById(R.id.iKonw);
        versionTxt = findViewById(R.id.versionTxt);
        iKonw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                protectView.setVisibility(View.INVISIBLE);
            }
        });
        loadingView = findViewById(R.id.loadingView);
        avLoadingIndicatorView = findViewById(R.id.avi);
        // The callback target is set before registListener so protectBack has a receiver once
        // listening begins.
        SystemUtil.getInstance(this).setProtectCall(this);
        SystemUtil.getInstance(this).registListener();
        // Version label shown at start; hideVersion hides it three seconds later.
        versionTxt.setText("系统版本:"+SystemUtil.getVersionName(MainActivity.this));
        initWebView();
        checkPermisson();
        Intent recordIntent = new Intent(this, RecordService.class);
        // BIND_AUTO_CREATE creates the service if needed; recordService is only filled later, in
        // the connection callback.
        bindService(recordIntent, connection, Context.BIND_AUTO_CREATE);
        checkUpdate();
        hideVersion();
    }

    /**
     * Posts the hide to a Handler on the calling thread's looper with a 3000 ms delay.
     */
    private void hideVersion() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable(){
            public void run() {
                versionTxt.setVisibility(View.INVISIBLE);
            }
        };
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Requests the version JSON, turns it into dialog data or null, then sets install type, custom
     * dialogs, download folder and listener before running the check.
     */
    private void checkUpdate() {
        builder = AllenVersionChecker
                .getInstance()
                .requestVersion()
                .setRequestUrl("https://www.app-host.example/download/appVersion.json")
                .request(new RequestVersionListener() {
                    @Nullable
                    @Override
                    public UIData onRequestVersionSuccess(String result) {
                        AppVersion appVersion = (AppVersion) JsonUtil.stringToObject(result,AppVersion.class);
                        UIData uiData = UIData.create();
                        uiData.setTitle(appVersion.title);
                        uiData.setDownloadUrl(appVersion.url);
                        uiData.setContent(appVersion.content);
                        // Returning null tells the checker there is nothing to offer: remote code
                        // 12 against an installed 12 or 13 gives null, while 14 returns the dialog
                        // data.
                        if (appVersion.code<=SystemUtil.getVersionCode(YGApplicationLike.getAppApplication())){
                            return null;
                        }
                        return uiData;
                    }



                    @Override
                    public void onRequestVersionFailure(String message) {

                    }
                });
        // Install type is 1 when NetStateUtils.isSystemStudent is true and 0 otherwise; the
        // checker library interprets the value.
        if (NetStateUtils.isSystemStudent()){
            builder.setInstallType(1);
        }else {
            builder.setInstallType(0);
        }
        builder.setCustomVersionDialogListener(createCustomDialogTwo());
        builder.setCustomDownloadingDialogListener(createCustomDownloadingDialog());
        // Downloads go into AllenVersionPath under the external storage root.
        String apkDir = Environment.getExternalStorageDirectory() + "/AllenVersionPath/";
        if (apkDir != null && !"".equals(apkDir)) {
            builder.setDownloadAPKPath(apkDir);
        }
        // 设置apk下载监听
        builder.setApkDownloadListener(new APKDownloadListener() { //调用参数，监听下载进度
            @Override
            public void onDownloading(int progress) {

                Log.d("onDownloading", "onDownloading: " + progress);
            }

            @Override
            public void onDownloadSuccess(File file) {
                Log.d("onDownloadSuccess", "onDownloadSuccess: " + file.getAbsolutePath());
            }

            @Override
            public void onDownloadFail() {
            }
        });
        builder.setForceRedownload(true);
        builder.setShowNotification(false);
        // The check runs on the application context from YGApplicationLike rather than this
        // activity.
        builder.excuteMission(YGApplicationLike.getAppApplication());
    }

    /**
     * Update prompt built from custom_dialog_two_layout showing the UIData content text; a tap
     * outside closes it.
     */
    private CustomVersionDialogListener createCustomDialogTwo(){
        CustomVersionDialogListener versionDialogListener = new CustomVersionDialogListener() {
            @Override
            public Dialog getCustomVersionDialog(Context context, UIData versionBundle) {
                BaseDialog baseDialog = new BaseDialog(context, R.style.BaseDialog, R.layout.custom_dialog_two_layout);
                TextView textView = baseDialog.findViewById(R.id.tv_msg);
                textView.setText(versionBundle.getContent());
                baseDialog.setCanceledOnTouchOutside(true);
                return baseDialog;
            }
        };
        return versionDialogListener;
    }
    /**
     * The downloading dialog is built once from custom_download_layout; updateUI then sets the bar
     * and the formatted text for each progress value it receives.
     */
    private CustomDownloadingDialogListener createCustomDownloadingDialog() {
        CustomDownloadingDialogListener downloadingDialogListener=new CustomDownloadingDialogListener() {
            @Override
            public Dialog getCustomDownloadingDialog(Context context, int progress, UIData versionBundle) {
                BaseDialog baseDialog = new BaseDialog(context, R.style.BaseDialog, R.layout.custom_download_layout);
                return baseDialog;
            }

            @Override
            public void updateUI(Dialog dialog, int progress, UIData versionBundle) {
                TextView textView = dialog.findViewById(R.id.tv_progress);
                ProgressBar progressBar = dialog.findViewById(R.id.pb);
                progressBar.setProgress(progress);
                // The text comes from the versionchecklib_progress format string with progress as
                // its argument.
                textView.setText(getString(R.string.versionchecklib_progress, progress));
            }
        };
        return downloadingDialogListener;
    }


    /**
     * Shown from onPageStarted and hidden by hideLoading from onPageFinished.
     */
    private void loading(){
        loadingView.setVisibility(View.VISIBLE);
        avLoadingIndicatorView.show();
    }
    private void hideLoading(){
        loadingView.setVisibility(View.INVISIBLE);
        avLoadingIndicatorView.hide();

    }
    /**
     * Dispatches on request code: 1 and 2 go to the file-chooser helpers, 200 with data is
     * ignored, and the record code starts sharing on RESULT_OK or tells the page on
     * RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            chooseAbove(resultCode, data);
        }else if (requestCode == 2) {
            chooseUpload(resultCode, data);
        } else if (requestCode == 200 && data != null) {
            // camera results are not handled here
        }else if (requestCode==RECORD_REQUEST_CODE && resultCode==RESULT_OK){
            // Channel and user id were stored by setShare before startRecord opened the consent
            // screen.
            recordService.setChannelName(channelNameString);
            recordService.setUserId(userId);
            // The consent result code and data become a MediaProjection; the service then records
            // with it on the engine returned by worker().
            mediaProjection =  projectionManager.getMediaProjection(resultCode, data);
            recordService.setMediaProject(mediaProjection);
            recordService.setWorkerThread(worker());
            recordService.startRecord();
        }else if (requestCode==RECORD_REQUEST_CODE && resultCode==RESULT_CANCELED){
            // Calls the page's jsGetMessageFromNative so the page learns consent was refused; the
            // returned value is ignored.
            mWebView.evaluateJavascript("javascript:jsGetMessageFromNative()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                }
            });
        }
    }



    /**
     * On API 23 and later, when the app may not change system settings, opens the system screen
     * that grants it; no result is awaited and onInit carries on.
     */
    private void checkPermisson() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean canWS;
            canWS = Settings.System.canWrite(this);
            if (!canWS) {
                Intent intent=new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Copies the main web view's drawing cache into a bitmap and returns it as a data URL, the
     * JPEG prefix followed by bitmapToBase64 output. Drawing must happen on the UI thread, which
     * the capture branch of the bridge arranges.
     */
    private String capture(){
        View cv = mWebView;
        cv.setDrawingCacheEnabled(true);
        cv.buildDrawingCache();
        Bitmap bmp = Bitmap.createBitmap(cv.getDrawingCache());
        String strBmp="data:image/jpeg;base64,";
        if (bmp!=null){
            strBmp=strBmp+bitmapToBase64(bmp);
        }
        return strBmp;
    }

    private void initWebView() {
        mWebView = new X5WebView(this, null);
        // Remote debugging of page content is on only when isDebuggable returns true.
        X5WebView.setWebContentsDebuggingEnabled(isDebuggable());

        mViewParent.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d("1", "shouldOverrideUrlLoading: " + url);
                        // openOutside decides: true keeps the web view from loading the URL
                        // itself, false lets it load normally.
                        return openOutside(url);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        loading();
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view,String url)
                    {
                        hideLoading();
                        super.onPageFinished(view, url);
                        Log.d("onPageFinished", "onPageFinished: " + url);

                        // When a page finishes loading and its URL lacks "class", any running
                        // share is stopped; a URL containing "class" leaves it running.
                        if (!url.contains("class")) {
                            stopRecord();
                        }
                    }
                }
        );
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result)
            {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Window requests, allowed by setSupportMultipleWindows below, are answered by
                // startNewActivity.
                return startNewActivity(resultMsg);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
                // Each overflow raises the quota to twice the estimated size, so a 5 MB estimate
                // gets 10 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
            }

            @Override
            @SuppressLint("NewApi")
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // Only one chooser callback is kept: a pending one is finished with null before
                // the new one is stored for chooseAbove or chooseUpload to answer.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;
                if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null &&
                        fileChooserParams.getAcceptTypes().length > 0) {
                    if (fileChooserParams.getAcceptTypes()[0].equals("image/*")) {
                        upLoadPhoto(fileChooserParams);

                    }else{
                        takePhoto();
                    }
                }
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                return super.onJsAlert(null, url, message, result);
            }
        });
        // Page script reaches JsCallNative as window.YunGuiBridge.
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
        webSetting.setDatabasePath(this
                .getDir("databases", Context.MODE_PRIVATE).getPath());
        webSetting.setGeolocationDatabasePath(this.getDir("geolocation", Context.MODE_PRIVATE)
                .getPath());
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setAllowFileAccess(true);



        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);

        mWebView.loadUrl(mHomeUrl);
        loadHistoryUrls.add(mHomeUrl);

        // The CookieSyncManager singleton must exist before getInstance is called; sync then
        // flushes cookies.
        CookieSyncManager.createInstance(this);  //Create a singleton CookieSyncManager within a context
        CookieSyncManager.getInstance().sync(); // sync cookies

    }

    /**
     * Answers a window request by giving the WebViewTransport the single pop-up view and sending
     * resultMsg so the engine carries on. The pop-up's first URL is passed to openOutside or
     * opened in CommWebActivity, then the pop-up is destroyed; returning true says a window was
     * supplied.
     */
    public boolean startNewActivity(Message resultMsg) {
        WebView.WebViewTransport wvt = (WebView.WebViewTransport) resultMsg.obj;
        if (newWebView == null){
            // Built on the application context rather than the activity.
            newWebView = new X5WebView(this.getApplicationContext());
            newWebView.setWebChromeClient(new WebChromeClient(){});
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                    if (this != null) {
                        if (!openOutside(url)) {
                            Intent intent = new Intent(MainActivity.this,CommWebActivity.class);
                            intent.putExtra("url",url);
                            startActivity(intent);
                        }
                        destroyMyWebView();
                    }
                    // Always true, so the pop-up never loads a URL itself.
                    return true;
                }
            });
        }
        wvt.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * Stops sharing only when the service is bound and running.
     */
    private void stopRecord(){
        if (recordService == null) return;
        if (recordService.isRunning()){
            recordService.stopRecord();
        }
    }

    /**
     * Acts as a toggle: a running share is stopped, otherwise the consent screen opens and the
     * actual start happens in onActivityResult.
     */
    private void startRecord(){
        if (recordService == null) return;
        if (recordService.isRunning()){
            recordService.stopRecord();
        }else{
            startActivityForResult(projectionManager.createScreenCaptureIntent(), RECORD_REQUEST_CODE);
        }
    }
    /**
     * Bridge object whose annotated method page script calls with a method name and a string
     * argument; such calls run on a WebView background thread, not the UI thread.
     */
    public  class JsCallNative{
        @JavascriptInterface
        public String sendMessage2Native(String method,String args){
            if (method.equals("setLight")){ //屏幕亮度
                // args must be integer text or parseInt throws; the value is passed on unchanged.
                YunGuiSystemLevelSetting.getInstants(MainActivity.this.getApplicationContext()).saveScreenBrightness(Integer.parseInt(args));
            }else if (method.equals("setAudio")){//媒体音量
                AudioUtil.getInstance(MainActivity.this.getApplicationContext()).setMediaVolume(Integer.parseInt(args));
            }else if (method.equals("capture")){ // 截屏，在界面线程里取图
                // Runs capture on the UI thread and blocks the bridge thread until it finishes; if
                // interrupted or failed, control falls through to the empty result.
                FutureTask<String> task = new FutureTask<>(MainActivity.this::capture);
                runOnUiThread(task);
                try {
                    return task.get();
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }else if (method.equals("getLight")){
                // Brightness in the 0 to 255 range becomes a truncated percentage: 128 / 2.55 is
                // 50.19, returned as "50".
                return ""+(int)(YunGuiSystemLevelSetting.getInstants(MainActivity.this.getApplicationContext()).getScreenBrightness()/2.55);
            }else if (method.equals("getAudio")){
                // Multiplying before dividing keeps integer division from dropping to zero: volume
                // 7 of 15 gives 700 / 15, returned as "46".
                return ""+AudioUtil.getInstance(MainActivity.this.getApplicationContext()).getMediaVolume()*100/AudioUtil.getInstance(MainActivity.this.getApplicationContext()).getMediaMaxVolume();
            }else if (method.equals("setShare")){
                // Non-empty args must be JSON with a "channel" string and an "id" int; a missing
                // or mistyped key throws JSONException, which is logged and nothing starts. Empty
                // args stops sharing.
                if (!StringUtils.isEmpty(args)){
                    try {
                        JSONObject jsonObject = new JSONObject(args);
                        channelNameString = jsonObject.getString("channel");
                        userId = jsonObject.getInt("id");
                        startRecord();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    stopRecord();
                }
            }else if (method.equals("startRecord")){
                // The recording path uses the current time in milliseconds as its name; stopRecord
                // returns what endRecord gives back.
                recordEntity.setPath("webView",""+System.currentTimeMillis());
                recordEntity.startRecord();
            } else if (method.equals("stopRecord")){
                return  recordEntity.endRecord();
            } else if (method.equals("accessToken")){
                // The token goes into the static YGConfig.ACCESS_TOKEN before sendLog runs.
                YGConfig.ACCESS_TOKEN = args;
                sendLog();
            }
            // Setters, the share and record starts, the token call and unknown methods all return
            // an empty string.
            return "";
        }
    }


}
