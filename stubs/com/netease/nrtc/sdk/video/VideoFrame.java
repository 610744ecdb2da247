// Stand-in for the voice-call SDK's media layer: a video frame, unused by audio calls.
package com.netease.nrtc.sdk.video;

public class VideoFrame {
}
