package com.zenmevex.record;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.IBinder;

import com.zenmevex.common.SystemUtil;

import java.io.File;
import java.io.IOException;

/**
 * 录制屏幕和麦克风声音到 MP4 文件
 */
public class YGRecordService extends Service {
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean running;
    private int width = 720;
    private int height = 1080;
    private int dpi;
    private String curUrl;

    public class RecordBinder extends Binder {
        public YGRecordService getRecordService() {
            return YGRecordService.this;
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

    public void setMediaProject(MediaProjection project) {
        this.mediaProjection = project;
    }

    public boolean isRunning() {
        return running;
    }

    public String getCurUrl() {
        return curUrl;
    }

    /**
     * Needs a projection and no recording in progress. The millisecond timestamp in the name makes
     * each run write a new file.
     */
    public boolean startRecord() {
        if (mediaProjection == null || running) {
            return false;
        }
        curUrl = new File(SystemUtil.TEMP_PATH, "record_" + System.currentTimeMillis() + ".mp4").getPath();
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then file, size and
        // encoders, then prepare. Another order throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(curUrl);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // 5 * 1024 * 1024 = 5,242,880 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        mediaRecorder.setVideoFrameRate(30);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the recorder is released and running stays false, so startRecord can be
            // called again.
            mediaRecorder.release();
            return false;
        }
        // 新系统要求采集前注册回调
        mediaProjection.registerCallback(new MediaProjection.Callback() {
        }, null);
        // The recorder's surface exists only after prepare, so the display is created here.
        virtualDisplay = mediaProjection.createVirtualDisplay("record-screen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        // The recorder starts after the display exists, so the first frames have a source.
        mediaRecorder.start();
        running = true;
        return true;
    }

    /**
     * pause and resume need an active recording. MediaRecorder throws IllegalStateException
     * otherwise.
     */
    public void pasuse() {
        mediaRecorder.pause();
    }

    public void resume() {
        mediaRecorder.resume();
    }

    //停止录制，录到的文件保存下来时返回 true
    public boolean stopRecord() {
        if (!running) {
            return false;
        }
        running = false;
        boolean saved = true;
        try {
            // stop throws when no valid data was recorded, for example when stopped right after
            // start. The file is then unusable.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            saved = false;
        }
        // Everything is released even when stop failed.
        mediaRecorder.release();
        virtualDisplay.release();
        mediaProjection.stop();
        // The projection is single-use here. setMediaProject must supply a new one before the next
        // start.
        mediaProjection = null;
        return saved && new File(curUrl).exists();
    }
}
