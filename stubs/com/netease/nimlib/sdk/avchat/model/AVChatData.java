// Stand-in for the voice-call SDK: a call's id, its other side and the caller's extra data.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatData {
    public final long chatId;
    public final String account;
    public final String extra;

    public AVChatData(long chatId, String account, String extra) {
        this.chatId = chatId;
        this.account = account;
        this.extra = extra;
    }
}
