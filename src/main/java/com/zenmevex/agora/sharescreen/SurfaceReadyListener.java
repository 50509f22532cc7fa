package com.zenmevex.agora.sharescreen;

import android.view.View;

//屏幕分享的画面准备好后回调
public interface SurfaceReadyListener {
    /**
     * RecordService calls this with the local preview view, and only after capture has started.
     */
    void surfaceIsReady(View root);
}
