// Stand-in for the voice-call SDK: the kind of call.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO
}
