/*
 * Gathers device helpers around a lazily created singleton: proximity-sensor watching, screen
 * brightness settings, a reflective WebView provider setup, unit conversions, package version
 * lookups and audio duration reading. Sensor readings are smoothed into mCurValue. When the
 * smoothed value drops below 5, a timer checks again after three seconds. If the value is still
 * low, it posts to the main thread to either unregister the listener or call the ProtectCall given
 * to setProtectCall. That ProtectCall also receives cancelUserId and screenShotBack requests, so
 * it has to be set before any of these run.
 */
package com.zenmevex.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.zenmevex.YGApplicationLike;
import com.zenmevex.common.Call.ProtectCall;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class SystemUtil {


    private static final String TAG = "SystemUtil";

    private Context mContext;
    private static SystemUtil mInstance;

    /**
     * Public and mutable, starting empty. RecordEntity builds its temporary recording paths from
     * it, so it needs a value before recording starts.
     */
    public static String TEMP_PATH = "";

    private SensorManager mSensorManager;
    private Sensor mSensor;
    private MySensorEventListener mSensorEventListener;
    /**
     * The smoothed proximity reading, shared by the sensor listener and the timer task. A value of
     * 0 doubles as "no reading yet".
     */
    private float mCurValue;
    private static final int MAX_VALUE_DISTANCE = 5;
    private Timer mTimer;
    /**
     * Set when a three-second check is scheduled and cleared when the check runs, so a stream of
     * low readings schedules one check instead of one per event.
     */
    private boolean isStartListener = false;
    private Handler mHandler;
    /**
     * When true, the delayed check unregisters the sensor listener instead of calling protectBack.
     */
    public static  boolean MAX_REMIND_COUNT = false;

    private static final float ALPHA_VALUE = 0.8f;

    private SystemUtil(Context context) {
        mContext = context;
        // The sensor manager comes from the application object. mContext, by contrast, is
        // whichever context the first getInstance call passed, and it is used for the Settings
        // reads and writes.
        mSensorManager = (SensorManager) YGApplicationLike.getAppApplication().getSystemService(Context.SENSOR_SERVICE);
        // May be null on a device without a proximity sensor, in which case registListener does
        // nothing.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mTimer = new Timer();
        mHandler = new Handler(YGApplicationLike.getAppApplication().getMainLooper());
    }

    /**
     * Later calls ignore their context argument and return the instance built by the first call.
     */
    public synchronized static SystemUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SystemUtil(context);
        }
        return mInstance;
    }

    public void unRegistListener() {
        if (mSensorEventListener != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    private ProtectCall protectCall;
    public  void cancelUserId(int protectUserId) {
       protectCall.cancelUser(protectUserId);
    }

    public void screenShotBack(Bitmap bitmap){
        protectCall.screenShotBack(bitmap);
    }

    public void setProtectCall(ProtectCall protectCall){
        this.protectCall = protectCall;
    }

    public void registListener() {
        if (mSensor == null) {
            return;
        }
        if (mSensorEventListener == null) {
            mSensorEventListener = new MySensorEventListener();
        }
        mSensorManager.registerListener(mSensorEventListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    /**
     * 获取系统当前亮度
     */
    private int getSystemBrightness() {
        // Returns 0 when the brightness setting is missing.
        int sysBrightness = 0;
        try {
            sysBrightness = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return sysBrightness;
    }

    /**
     * @param modus 0 是手动调节亮度模式
     */
    public void setScreenMode(int modus) {
        try {
            // Exceptions are printed and ignored, such as a SecurityException when the app may not
            // write system settings.
            Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, modus);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param value [0,255]
     */
    public void saveScreenBrightness(int value) {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通过反射预先创建 WebViewFactory 的 sProviderInstance 并写回该字段
     */
    public static void hookWebView() {
        // Reads WebViewFactory.sProviderInstance. If it is still null, the method builds the
        // provider itself and stores it back. API levels below 22 return without any change.
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = factoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);
            Object sProviderInstance = sProviderInstanceField.get(null);
            if (sProviderInstance != null) {
                Log.i(TAG, "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // API 23 and later expose getProviderClass, and API 22 exposes getFactoryClass. Both
            // are static, so invoke ignores the receiver passed to it.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i(TAG, "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            // Below API 26 the provider is built through its constructor that takes a
            // WebViewDelegate. From 26 on, a static factory is called instead, named by
            // CHROMIUM_WEBVIEW_FACTORY_METHOD and falling back to "create".
            if (sdkInt < 26) {
                Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
                if (providerConstructor != null) {
                    providerConstructor.setAccessible(true);
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                }
            } else {
                Field chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String) chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create";
                }
                Method staticFactory = factoryProviderClass.getMethod(chromiumMethodNameStr, delegateClass);
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
                }
            }
            if (sProviderInstance != null) {
                // The field is static, so Field.set ignores the string passed as its target
                // object.
                sProviderInstanceField.set("sProviderInstance", sProviderInstance);
                Log.i(TAG, "Hook success!");
            } else {
                Log.i(TAG, "Hook failed!");
            }
        } catch (Throwable e) {
            // Because Throwable is caught, any missing class or member or any access failure only
            // logs a warning.
            Log.w(TAG, e);
        }
    }

    public static int px2dp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value: with density 2.0, 15 px
        // gives 7.5 + 0.5 = 8.0, which is 8 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        // Uses scaledDensity, which includes the user's font scale, unlike the dp conversions.
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int getVersionCode(Context context) {
        // Returns 0 if the package cannot be found. getVersionName returns an empty string in that
        // case.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        String versionName = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * @return 音频时长（毫秒），读取失败返回 null
     */
    public static String getRingDuring(String mUri) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(mUri);
            // The duration string comes straight from the metadata, in milliseconds. It may itself
            // be null when the file has no duration entry.
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            return null;
        } finally {
            // release runs in finally on both paths, and its IOException is only printed.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static String getSystemModel() {
        return Build.MODEL;
    }

    private class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (mCurValue == 0) {
                mCurValue = event.values[0];
            } else {
                // Exponential smoothing keeps 80% of the old value. Starting from 8.0, a new
                // reading of 0 gives 8.0*0.8 + 0.2*0 = 6.4, then 5.12, then about 4.1. A near
                // reading therefore needs several events before the value drops below 5.
                mCurValue = denoisePSensor(mCurValue, event.values[0]);
            }

            if (mCurValue < MAX_VALUE_DISTANCE && !isStartListener) {
                isStartListener = true;
                mTimer.schedule(new MySensorTask(), 3 * 1000);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * 滤波
     */
    private float denoisePSensor(float mfirstData, float newData) {
        return (mfirstData * ALPHA_VALUE) + ((1.0f - ALPHA_VALUE) * newData);
    }

    private class MySensorTask extends TimerTask {

        @Override
        public void run() {
            // Re-reads the smoothed value after three seconds, so a brief approach that has passed
            // by then triggers nothing.
            if (mCurValue < MAX_VALUE_DISTANCE) {
                // The action is posted to the main looper, so unRegistListener and protectCall run
                // there and not on the Timer thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (MAX_REMIND_COUNT) {
                            unRegistListener();
                        } else {
                            protectCall.protectBack();
                        }

                    }
                });
            }
            // Cleared on every run, whether or not the value was still low, so the next low
            // reading can schedule a new check.
            isStartListener = false;
        }

    }

}
