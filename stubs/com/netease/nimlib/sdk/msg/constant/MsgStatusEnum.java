// Stand-in for the IM SDK: the state of a message copy.
package com.netease.nimlib.sdk.msg.constant;

public enum MsgStatusEnum {
    sending,
    success,
    fail,
    unread,
    read
}
