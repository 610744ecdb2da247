// Stand-in for the voice-call SDK: an event about one call, such as the peer hanging up.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatCommonEvent {
    public final long chatId;

    public AVChatCommonEvent(long chatId) {
        this.chatId = chatId;
    }
}
