// Stand-in for the IM SDK: a conversation in an account's recent-contact list.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class RecentContact {
    public final String contactId;
    public final SessionTypeEnum sessionType;
    public String recentMessageId;
    public int unreadCount;

    public RecentContact(String contactId, SessionTypeEnum sessionType) {
        this.contactId = contactId;
        this.sessionType = sessionType;
    }
}
