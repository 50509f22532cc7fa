package com.zenmevex.agora.rtcEngine;

/**
 * WorkerThread.joinChannel sets both fields. leaveChannel clears only mChannel, so mUid keeps the
 * last id.
 */
public class EngineConfig {
    public String mChannel;
    public int mUid;
}
