// Stand-in for the IM SDK: a peer has read the conversation up to a time.
package com.netease.nimlib.sdk.msg.model;

public class MessageReceipt {
    public final String sessionId;
    public final long time;

    public MessageReceipt(String sessionId, long time) {
        this.sessionId = sessionId;
        this.time = time;
    }
}
