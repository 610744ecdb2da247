// Stand-in for the IM SDK: a message that its sender revoked.
package com.netease.nimlib.sdk.msg.model;

public class RevokeMsgNotification {
    public final IMMessage message;
    public final String revokeAccount;
    public String customInfo;

    public RevokeMsgNotification(IMMessage message, String revokeAccount) {
        this.message = message;
        this.revokeAccount = revokeAccount;
    }
}
