package com.zenmevex.agora.rtcEngine;

import io.agora.rtc.Constants;

public class ConstantApp {
    public static final String APP_ID = "YOUR_AGORA_APP_ID";

    /**
     * Ordered from lowest to highest resolution.
     */
    public static final int[] VIDEO_PROFILES = new int[]{
            Constants.VIDEO_PROFILE_120P,
            Constants.VIDEO_PROFILE_180P,
            Constants.VIDEO_PROFILE_240P,
            Constants.VIDEO_PROFILE_360P,
            Constants.VIDEO_PROFILE_480P,
            Constants.VIDEO_PROFILE_720P};
}
