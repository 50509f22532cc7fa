package com.zenmevex.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.zenmevex.YGApplicationLike;

/**
 * 与学校平板系统的交互：系统监听 YGConfig 中的广播
 */
public class NetStateUtils {

    /**
     * The model string must match exactly. Student tablets may report either the current or the
     * old model.
     */
    public static boolean isSystemStudent() {
        return YGConfig.YGXT_DRIVER_MODEL.equals(Build.MODEL) || YGConfig.YGXT_OLD_MODEL.equals(Build.MODEL);
    }

    public static boolean isSystemTeacher() {
        return YGConfig.YGXT_DRIVER_TEACHER_MODEL.equals(Build.MODEL);
    }

    //关闭虚拟导航
    public static void lockVirtual(Context context) {
        context.sendBroadcast(new Intent(YGConfig.YGXT_LOCK_VIRTUAL));
    }

    //开启虚拟导航
    public static void unLockVirtual(Context context) {
        context.sendBroadcast(new Intent(YGConfig.YGXT_UNLOCK_VIRTUAL));
    }

    //上课锁屏
    public static void lockScreen(Context context) {
        context.sendBroadcast(new Intent(YGConfig.YGXT_LOCK_STATUS));
    }

    //下课解锁
    public static void unLockWake(Context context) {
        context.sendBroadcast(new Intent(YGConfig.YGXT_UNLOCK_STATUS));
    }

    public static void acquireWakeLock() {
        YunGuiSystemLevelSetting.getInstants(YGApplicationLike.getAppApplication()).acquireWakeLock();
    }

    public static void releaseWakeLock() {
        YunGuiSystemLevelSetting.getInstants(YGApplicationLike.getAppApplication()).releaseWakeLock();
    }

    /**
     * 请系统截屏。系统以 YGXT_SCREENSHOT_RECEIVE 广播回复，extra "path" 是它写下的图片文件，
     * 图片交给 SystemUtil.screenShotBack
     */
    public static void screenShot(Context context) {
        // The application context outlives the calling page, so the receiver can still unregister
        // after that page closes.
        final Context app = context.getApplicationContext();
        // The receiver is one-shot and unregisters on the first reply. With two requests pending,
        // the first reply reaches both receivers.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                app.unregisterReceiver(this);
                // A missing or undecodable path makes decodeFile return null, and that null is
                // passed on as is.
                SystemUtil.getInstance(app).screenShotBack(BitmapFactory.decodeFile(intent.getStringExtra("path")));
            }
        }, new IntentFilter(YGConfig.YGXT_SCREENSHOT_RECEIVE));
        // The receiver is registered before the request goes out, so a fast reply is not missed.
        app.sendBroadcast(new Intent(YGConfig.YGXT_SCREENSHOT_REQUIRE));
    }
}
