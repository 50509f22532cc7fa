package com.zenmevex.agora.rtcEngine;

public class EngineConfig {
    public int mClientRole;
    public int mVideoProfile;
    public String mChannel;
    public int mUid;
}
