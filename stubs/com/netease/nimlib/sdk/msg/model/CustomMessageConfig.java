// Stand-in for the IM SDK: per-message switches that the server honours.
package com.netease.nimlib.sdk.msg.model;

public class CustomMessageConfig {
    public boolean enableRoaming = true;
    public boolean enableUnreadCount = true;
}
