package com.zenmevex.agora.rtcEngine;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

/**
 * 一个音视频引擎及其配置和回调，调用在调用者的线程上执行
 */
public class WorkerThread {
    /**
     * Config and handler exist before the constructor body runs, because create takes the handler.
     */
    private final EngineConfig mEngineConfig = new EngineConfig();
    private final MyEngineEventHandler mEngineEventHandler = new MyEngineEventHandler();
    private final RtcEngine mRtcEngine;

    public WorkerThread(Context context) {
        mRtcEngine = RtcEngine.create(context, ConstantApp.APP_ID, mEngineEventHandler);
        // Video is on from creation, so callers never need to enable it.
        mRtcEngine.enableVideo();
    }

    public void configEngine(int cRole, int vProfile) {
        mRtcEngine.setVideoProfile(vProfile, true);
        mRtcEngine.setClientRole(cRole);
    }

    public void joinChannel(String channel, int uid) {
        mEngineConfig.mChannel = channel;
        mEngineConfig.mUid = uid;
        // Joins with no token and empty optional info. The config records the last channel and uid
        // joined.
        mRtcEngine.joinChannel(null, channel, "", uid);
    }

    public void leaveChannel(String channel) {
        mRtcEngine.leaveChannel();
        mEngineConfig.mChannel = null;
    }

    /**
     * With start false only the preview stops. The local canvas stays, and view and uid are
     * ignored.
     */
    public void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            mRtcEngine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            mRtcEngine.startPreview();
        } else {
            mRtcEngine.stopPreview();
        }
    }

    public EngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public MyEngineEventHandler eventHandler() {
        return mEngineEventHandler;
    }

    public RtcEngine getRtcEngine() {
        return mRtcEngine;
    }
}
