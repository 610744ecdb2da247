// Stand-in for the voice-call SDK: observer of a call's channel and audio device.
package com.netease.nimlib.sdk.avchat;

import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.video.VideoFrame;
import java.util.Map;
import java.util.Set;

public interface AVChatStateObserverLite {
    void onCallEstablished();

    void onConnectionTypeChanged(int netType);

    void onNetworkQuality(String account, int quality, AVChatNetworkStats stats);

    void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed);

    void onLiveEvent(int event);

    boolean onAudioFrameFilter(AVChatAudioFrame frame);

    boolean onVideoFrameFilter(AVChatVideoFrame frame, boolean maybeDualInput);

    void onDisconnectServer(int code);

    boolean onVideoFrameFilter(VideoFrame frame, VideoFrame[] outputFrames, VideoFilterParameter filterParameter);

    void onSessionStats(AVChatSessionStats sessionStats);

    void onFirstVideoFrameRendered(String user);

    void onUserJoined(String account);

    void onVideoFrameResolutionChanged(String user, int width, int height, int rotate);

    void onLeaveChannel();

    void onProtocolIncompatible(int status);

    void onDeviceEvent(int code, String desc);

    void onVideoFpsReported(String account, int fps);

    void onAudioDeviceChanged(int device, Set<Integer> availables, boolean connected);

    void onReportSpeaker(Map<String, Integer> speakerMap, int mixedEnergy);

    void onUserLeave(String account, int event);

    void onFirstVideoFrameAvailable(String account);
}
