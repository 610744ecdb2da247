// Stand-in for the IM SDK: the kinds of conversation.
package com.netease.nimlib.sdk.msg.constant;

public enum SessionTypeEnum {
    P2P,
    Team,
    ChatRoom,
    System
}
