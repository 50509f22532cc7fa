package com.zenmevex.agora.sharescreen.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.SurfaceView;

import com.zenmevex.agora.rtcEngine.WorkerThread;
import com.zenmevex.agora.sharescreen.SurfaceReadyListener;

import java.nio.ByteBuffer;

import io.agora.rtc.Constants;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoCanvas;

/**
 * 屏幕分享：把屏幕镜像到虚拟显示，每一帧作为该用户的视频推到频道
 */
public class RecordService extends Service {
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private WorkerThread workerThread;
    private SurfaceReadyListener surfaceReadyListener;
    private boolean running;
    /**
     * These defaults apply until setConfig is called. dpi has no default and stays 0 until then.
     */
    private int width = 720;
    private int height = 1080;
    private int dpi;
    private String channelName;
    private int userId;

    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    public void setConfig(int width, int height, int dpi) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    public void setSurfaceReadyListener(SurfaceReadyListener listener) {
        this.surfaceReadyListener = listener;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setMediaProject(MediaProjection project) {
        this.mediaProjection = project;
    }

    public void setWorkerThread(WorkerThread workerThread) {
        this.workerThread = workerThread;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Needs a projection and a worker set beforehand. Returns false if either is missing or
     * capture is already running.
     */
    public boolean startRecord() {
        if (mediaProjection == null || workerThread == null || running) {
            return false;
        }
        final RtcEngine engine = workerThread.getRtcEngine();
        // Role, profile and external source are set before joining, so the channel gets pushed
        // frames instead of camera video.
        workerThread.configEngine(Constants.CLIENT_ROLE_BROADCASTER, Constants.VIDEO_PROFILE_720P);
        engine.setExternalVideoSource(true, false, true);
        workerThread.joinChannel(channelName, userId);
        // RGBA_8888 matches FORMAT_RGBA below. acquireLatestImage needs at least two buffers to be
        // able to drop older frames.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // new Handler() binds to the looper of the thread calling startRecord, so that thread must
        // have one, and frames arrive there.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Older frames are dropped, so a slow consumer pushes only the newest screen. Null
                // means no new frame is ready.
                Image image = reader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                AgoraVideoFrame frame = new AgoraVideoFrame();
                frame.format = AgoraVideoFrame.FORMAT_RGBA;
                // The pixels are copied out because the plane's buffer is not valid once the image
                // is closed.
                frame.buf = new byte[buffer.remaining()];
                buffer.get(frame.buf);
                // Row stride is in bytes and includes padding. For example, 2944 / 4 gives 736
                // pixels per row for a 720-wide image.
                frame.stride = plane.getRowStride() / plane.getPixelStride();
                frame.height = image.getHeight();
                frame.timeStamp = System.currentTimeMillis();
                // Closing the image returns its buffer. With only two buffers, an image left open
                // would stall capture.
                image.close();
                engine.pushExternalVideoFrame(frame);
            }
        }, new Handler());
        // 新系统要求采集前注册回调
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // AUTO_MIRROR copies the default display into the reader's surface. It is created last, so
        // the reader and its listener are ready for the first frame.
        virtualDisplay = mediaProjection.createVirtualDisplay("share-screen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        running = true;
        if (surfaceReadyListener != null) {
            SurfaceView view = RtcEngine.CreateRendererView(this);
            // FIT shows the whole shared screen, while WorkerThread.preview uses the cropping
            // HIDDEN mode.
            engine.setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_FIT, userId));
            surfaceReadyListener.surfaceIsReady(view);
        }
        return true;
    }

    /**
     * The display is released first so no new frames arrive. Then the reader, the projection and
     * the channel go, and the engine is switched back from the external source.
     */
    public boolean stopRecord() {
        if (!running) {
            return false;
        }
        running = false;
        virtualDisplay.release();
        imageReader.close();
        mediaProjection.stop();
        // The projection is stopped and dropped, so setMediaProject must supply a new one before
        // the next startRecord.
        mediaProjection = null;
        workerThread.leaveChannel(channelName);
        workerThread.getRtcEngine().setExternalVideoSource(false, false, false);
        return true;
    }
}
