// Stand-in for the voice-call SDK's media layer: video filter settings, unused by audio calls.
package com.netease.nrtc.sdk.common;

public class VideoFilterParameter {
}
