// Stand-in for the IM SDK: a custom notification between two accounts.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class CustomNotification {
    public String sessionId;
    public SessionTypeEnum sessionType;
    public String fromAccount;
    public String content;
    public long time;
}
