/*
 * Stand-in for the Agora RTC SDK's external video frame.
 */
package io.agora.rtc.video;

public class AgoraVideoFrame {
    public static final int FORMAT_RGBA = 4;

    public int format;
    public long timeStamp;
    public int stride;
    public int height;
    public byte[] buf;
}
