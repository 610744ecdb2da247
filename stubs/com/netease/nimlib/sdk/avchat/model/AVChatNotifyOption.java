// Stand-in for the voice-call SDK: what a call tells its callee besides ringing.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatNotifyOption {
    public String extendMessage;
    public String apnsContent;
}
