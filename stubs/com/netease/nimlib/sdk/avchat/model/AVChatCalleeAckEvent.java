// Stand-in for the voice-call SDK: the callee's answer to a call.
package com.netease.nimlib.sdk.avchat.model;

import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;

public class AVChatCalleeAckEvent {
    public final long chatId;
    public final AVChatEventType event;
    public final String extra;

    public AVChatCalleeAckEvent(long chatId, AVChatEventType event, String extra) {
        this.chatId = chatId;
        this.event = event;
        this.extra = extra;
    }
}
