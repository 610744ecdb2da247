// Stand-in for the voice-call SDK: a media type in the state observer's signatures; no media here.
package com.netease.nimlib.sdk.avchat.model;

public class AVChatAudioFrame {
}
