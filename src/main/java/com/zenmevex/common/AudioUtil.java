package com.zenmevex.common;

import android.content.Context;

/**
 * 媒体音量，setMediaVolume 取百分比
 */
public class AudioUtil {
    private static AudioUtil instance;
    private final YunGuiSystemLevelSetting setting;

    private AudioUtil(Context context) {
        // The application context keeps this singleton from holding on to an Activity.
        setting = YunGuiSystemLevelSetting.getInstants(context.getApplicationContext());
    }

    /**
     * Only the first caller's context is used. Contexts passed later are ignored.
     */
    public static synchronized AudioUtil getInstance(Context context) {
        if (instance == null) {
            instance = new AudioUtil(context);
        }
        return instance;
    }

    public int getMediaVolume() {
        return setting.getMusicVoiceLevel();
    }

    public int getMediaMaxVolume() {
        return setting.getMusicVoiceMaxLevel();
    }

    public void setMediaVolume(int percent) {
        // Multiply before dividing to keep precision: 50% of a maximum of 15 is 750 / 100 = 7.
        // Values outside 0–100 pass through.
        setting.setMusicVoiceLevel(percent * getMediaMaxVolume() / 100);
    }
}
