/*
 * Wraps system brightness, the screen wake lock and media volume behind a lazily created singleton
 * that holds one AudioManager. Brightness reads fall back to fixed defaults when a setting cannot
 * be read, while writes print and swallow their errors. muteSetting remembers the volume before
 * muting so that a second call can restore it.
 */
package com.zenmevex.common;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;

public class YunGuiSystemLevelSetting {
    private static YunGuiSystemLevelSetting instants;
    private Context mContext;
    private AudioManager audioManager;
    private PowerManager.WakeLock mWakeLock = null;

    private int mLastVoiceLevel;

    private YunGuiSystemLevelSetting(Context context) {
        mContext = context;
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Keeps the context from the first call and ignores the context argument on later calls.
     */
    public static YunGuiSystemLevelSetting getInstants(Context context) {
        if (instants == null) {
            instants = new YunGuiSystemLevelSetting(context);
        }
        return instants;
    }

    /**
     * 获取屏幕模式
     */
    public int getScreenMode() {
        int screenMode = 0;
        try {
            screenMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {

        }
        return screenMode;
    }

    /**
     * 设置屏幕模式 0:手动调节亮度模式
     *
     * @param mode
     */
    public void setScreenMode(int mode) {
        try {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, mode);//0:手动调节亮度模式

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取屏幕亮度
     */
    public int getScreenBrightness() {
        // Defaults to 255 if the read fails, just as getScreenMode defaults to 0.
        int screenBrightness = 255;
        try {
            screenBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
        }
        return screenBrightness;
    }

    /**
     * 设置屏幕亮度
     *
     * @param value
     */
    public void saveScreenBrightness(int value) {
        try {
            // Brightness is written only after the mode is switched to manual. The input is a
            // percentage scaled to the 0-255 setting with integer division: 50 gives 50*255/100 =
            // 127, and 100 gives 255.
            setScreenMode(0);
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, value * 255 / 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setWakeLock() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard backlight at full brightness while it is
        // held.
        mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Tag");
    }

    /**
     * 唤醒屏幕
     */
    public void acquireWakeLock() {
        // The wake lock is created on the first acquire and reused after that, so releaseWakeLock
        // does nothing until acquireWakeLock has run once.
        if (mWakeLock == null) {
            setWakeLock();
        }
        mWakeLock.acquire();
    }

    /**
     * 释放屏幕
     */
    public void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * 切换系统媒体音量的静音状态
     */
    public void muteSetting() {
        // A volume at or below 0 counts as muted. Otherwise the current level is saved before the
        // volume is set to 0.
        if (!isNoVoice()) {
            mLastVoiceLevel = getMusicVoiceLevel();
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_PLAY_SOUND);
        } else {
            // If no level was saved, for example when the stream was already silent before the
            // first call, unmuting uses level 6.
            if(mLastVoiceLevel!=0){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastVoiceLevel, AudioManager.FLAG_PLAY_SOUND);
            }else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, AudioManager.FLAG_PLAY_SOUND);
            }

        }
    }

    /**
     * 设置系统媒体音量
     *
     * @param level
     */
    public void setMusicVoiceLevel(int level) {
        // Only levels from 0 to 255 are passed on. Any value outside that range is silently
        // dropped.
        if (0 <= level && level <= 255) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    /**
     * 获取系统模式
     *
     * @return AudioManager.RINGER_MODE_SILENT:静音	RINGER_MODE_VIBRATE 震动
     */
    public int getAudioMode() {
        return audioManager.getRingerMode();
    }

    /**
     * 获取媒体音量等级
     */
    public int getMusicVoiceLevel() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public int getMusicVoiceMaxLevel() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    public boolean isNoVoice() {
        boolean isNoVoice = false;
        if (getMusicVoiceLevel() <= 0) {
            isNoVoice = true;
        }
        return isNoVoice;
    }
}
