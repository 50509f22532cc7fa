package com.zenmevex.agora.rtcEngine;

/**
 * MyEngineEventHandler relays these four engine callbacks to every handler with unchanged
 * arguments.
 */
public interface AGEventHandler {
    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onUserJoined(int uid, int elapsed);
}
