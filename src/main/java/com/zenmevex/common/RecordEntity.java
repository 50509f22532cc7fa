/*
 * Records microphone audio to an AMR file and reports progress to a listener. startRecord builds a
 * MediaRecorder that writes to a temporary path and starts a main-thread polling loop. Every 100
 * ms each poll reports whether the input is loud and checks the elapsed time against the limit for
 * sCurRecordType. endRecord runs either from a direct call or from the loop once the limit passes.
 * It stops and releases the recorder, moves the file to its final path and returns a JSON result
 * string. setPath or setSaveFileName must run before startRecord so that both paths are set.
 */
package com.zenmevex.common;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Message;

import com.zenmevex.lib.message.MessageHandler;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordEntity {
    public static final int HOMEWORK_RECORD = 256;
    public static final int DEFAULT_RECORD = 257;
    /**
     * Static, so the chosen limit applies to every instance: HOMEWORK_RECORD allows 420 seconds
     * and DEFAULT_RECORD allows 180.
     */
    public static int sCurRecordType = DEFAULT_RECORD;
    private static final int HOMEWORK_MAX_RECORD_TIME = 7 * 60;
    private static final int DEFAULT_MAX_RECORD_TIME = 3 * 60;
    private static final int FILE_SAVE_COMPLETE = 1;
    private static final int END_RECORD = 2;
    private MediaRecorder recorder;
    private String mPath;
    private String mTempPath;
    private Context mContext;
    private onSaveFileCompleteListener mCompleteListener;
    private boolean isStart;
    private long mRecordStartTime;
    private long mRecrodId;
    /**
     * Gates the polling loop. Once this is false, a FILE_SAVE_COMPLETE message does nothing, which
     * ends the chain of 100 ms polls.
     */
    private boolean sendMessageFlag = false;

    private MessageHandler handler = new MessageHandler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FILE_SAVE_COMPLETE:
                    if (sendMessageFlag) {
                        double during = (System.currentTimeMillis() - mRecordStartTime) / 1000.0;
                        if (mCompleteListener != null && recorder != null) {
                            // MediaRecorder reports the peak amplitude since its previous call, so
                            // each poll compares only the last interval against the 1000
                            // threshold.
                            if (recorder.getMaxAmplitude() > 1000) {
                                mCompleteListener.isAmplitude(true);
                            } else {
                                mCompleteListener.isAmplitude(false);
                            }
                        }
                        // The next poll is queued before the time check. When isOutTime clears the
                        // flag, that queued poll still arrives but does nothing.
                        handler.sendMessageDelayed(handler.obtainMessage(FILE_SAVE_COMPLETE), 100);
                        isOutTime(during);
                    }
                    break;
                case END_RECORD:
                    endRecord();
                    break;

            }
        }
    };

    /**
     * 设置保存录音的监听
     */
    public interface onSaveFileCompleteListener {
        void onComplete(String path, double during);

        void onNotHaveEnoughTime();

        void onOutTime();

        void isAmplitude(boolean isAmplitude);
    }

    public RecordEntity(Context mContext) {
        this.mContext = mContext.getApplicationContext();
    }

    /**
     * @param parentPath  EG : /aa/bb/
     * @param recordID
     */
    public void setPath(String parentPath, String recordID) {
        // For parentPath "/aa/bb" and recordID "12" this gives "/aa/bb/12.amr". The recorder
        // writes to the temporary path, and the file only moves to mPath inside endRecord.
        mPath = parentPath + "/" + recordID + ".amr";
        mTempPath = SystemUtil.TEMP_PATH  + "/" + recordID + ".amr";
    }

    public void setRecroid(long id) {
        mRecrodId = id;
    }

    public void setmCompleteListener(onSaveFileCompleteListener listener) {
        this.mCompleteListener = listener;
    }

    public void removeListener() {
        mCompleteListener = null;
    }

    public void setSaveFileName(String path, String fileName) {
        this.mPath = path + "/" + fileName + ".amr";
        mTempPath = SystemUtil.TEMP_PATH  + fileName + ".amr";
    }


    /**
     * 开始录音
     */
    public void startRecord() {
        prepare();
        // prepare leaves recorder null if any setup step throws, so the call returns quietly and
        // isStart stays false.
        if (recorder == null) {
            return;
        }
        recorder.start();
        mRecordStartTime = System.currentTimeMillis();
        isStart = true;
        sendMessageFlag = true;
        handler.sendMessage(handler.obtainMessage(FILE_SAVE_COMPLETE));
    }


    /**
     * 结束录音，返回录音结果的 JSON 字符串
     */
    public String endRecord() {
        JSONObject object = new JSONObject();
        // Returns status 1 with no data when nothing is recording, including repeated calls after
        // a stop.
        if (recorder != null && isStart) {
            isStart = false;
            sendMessageFlag = false;
            try {
                recorder.stop();

            } catch (Exception e) {
                e.printStackTrace();
            }
            clear();
            File file = null;
            // The elapsed time is taken after stop returns, so it includes the time spent
            // stopping.
            double during = (System.currentTimeMillis() - mRecordStartTime) / 1000.0;
            String base64Str = "";

            // A recording of 1.5 seconds or less yields only status 3 and onNotHaveEnoughTime. A
            // longer one yields status 1, with the base64 file in data and mime set to amr.
            if (during > 1.5) {
                file = new File(mTempPath);
                if (file.exists()) {
                    File renamed = new File(mPath);
                    // If renaming fails, file keeps pointing at the temporary path and is encoded
                    // and reported from there.
                    if (file.renameTo(renamed)) { //重命名文件
                        file = renamed;
                    }
                }
                base64Str = FileUtils.fileToBase64(file);   //文件转base64
                if (mCompleteListener != null) {
                    mCompleteListener.onComplete(file.getPath(), during);
                }
                try {

                    object.put("status", 1);
                    object.put("data", base64Str);
                    object.put("mime", "amr");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object.toString();
            } else {
                if (mCompleteListener != null) {
                    mCompleteListener.onNotHaveEnoughTime();
                }
                try {
                    object.put("status", 3);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object.toString();

            }

        } else {
            try {
                object.put("status", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();

        }

    }


    /**
     * 取消录音
     */
    public void cannelRecord() {
        // Unlike endRecord, this moves no file, calls no listener and builds no result. The
        // temporary file stays where the recorder wrote it.
        if (recorder != null && isStart) {
            isStart = false;
            sendMessageFlag = false;
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            clear();
        } else {
            return;
        }
    }


    private void prepare() {
        clear();
        try {
            initReocrd();
        } catch (Exception e) {
            clear();
        }
    }

    /**
     * Does nothing when no recorder exists. Otherwise it resets, releases and drops the recorder
     * so that prepare can build a new one.
     */
    public void clear() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * 获取录音的名字
     */
    public String getName() {
        return FileUtils.getFileNameByPath(mPath);
    }

    /**
     * The setters follow the order MediaRecorder requires: source, then output format, then
     * encoder, then output file, then prepare.
     */
    private void initReocrd() throws IOException {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(mTempPath);
        recorder.prepare();
    }

    public boolean isStart() {
        return isStart;
    }


    /**
     * 判断录音的时间是否超过最大录音的时间 超过强制将录音停止，保存录音文件
     *
     * @param during
     */
    private void isOutTime(double during) {
        // Any sCurRecordType other than the two known values leaves maxTime at 0, so the first
        // poll with a positive elapsed time ends the recording.
        int maxTime = 0;
        switch (sCurRecordType) {
            case HOMEWORK_RECORD:
                maxTime = HOMEWORK_MAX_RECORD_TIME;
                break;
            case DEFAULT_RECORD:
                maxTime = DEFAULT_MAX_RECORD_TIME;
                break;

        }
        if (during > maxTime) {
            sendMessageFlag = false;
            // END_RECORD is queued rather than calling endRecord directly, so onOutTime below
            // reaches the listener before the recording stops.
            handler.sendMessage(handler.obtainMessage(END_RECORD));
            if (mCompleteListener != null) {
                mCompleteListener.onOutTime();
            }
        }
    }


}
