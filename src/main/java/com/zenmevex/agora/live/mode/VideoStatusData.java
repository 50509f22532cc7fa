package com.zenmevex.agora.live.mode;

import android.view.SurfaceView;

/**
 * Holds one user's video tile. The fields are public and mutable.
 */
public class VideoStatusData {
    public int mUid;
    public SurfaceView mView;
    public int mStatus;
    public int mVolume;

    public VideoStatusData(int uid, SurfaceView view, int status, int volume) {
        this.mUid = uid;
        this.mView = view;
        this.mStatus = status;
        this.mVolume = volume;
    }
}
