// Stand-in for the IM SDK: the signed-in account's messages and conversations on the in-memory
// server.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MsgService {
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        return new InvocationFuture<>(NimServer.deliver(message), null);
    }

    public InvocationFuture<Void> revokeMessage(IMMessage message) {
        return new InvocationFuture<>(NimServer.revoke(NimServer.current, message.uuid), null);
    }

    /** Copies, as read from the local store: a change to one is kept only once it is updated. */
    public List<IMMessage> queryMessageListByUuidBlock(List<String> uuids) {
        List<IMMessage> found = new ArrayList<>();
        for (IMMessage message : NimServer.me().history) {
            if (uuids.contains(message.uuid)) {
                found.add(message.copy());
            }
        }
        return found;
    }

    /** Stores the message's status on the signed-in account's copy. */
    public void updateIMMessageStatus(IMMessage message) {
        IMMessage stored = NimServer.find(NimServer.current, message.uuid);
        if (stored != null) {
            stored.status = message.status;
        }
    }

    /**
     * The anchor's session, older than the anchor (before it in the history, or, for an anchor
     * that is not in it, not after its time), newest first, at most limit, roaming ones only.
     */
    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist) {
        List<IMMessage> history = NimServer.me().history;
        int end = history.size();
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).uuid.equals(anchor.uuid)) {
                end = i;
            }
        }
        boolean byTime = end == history.size();
        List<IMMessage> page = new ArrayList<>();
        for (int i = end - 1; i >= 0 && page.size() < limit; i--) {
            IMMessage m = history.get(i);
            if (m.sessionId.equals(anchor.sessionId) && m.sessionType == anchor.sessionType
                    && m.config.enableRoaming && (!byTime || m.time <= anchor.time)) {
                page.add(m);
            }
        }
        return new InvocationFuture<>(NimServer.OK, page);
    }

    public void sendMessageReceipt(String sessionId, IMMessage message) {
        NimServer.receipt(NimServer.current, sessionId, message.time);
    }

    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        RecentContact contact = NimServer.me().recents.get(sessionType + account);
        if (contact != null) {
            contact.unreadCount = 0;
            NimServer.fire(NimServer.current, "recentContact", Collections.singletonList(contact));
        }
    }

    public List<RecentContact> queryRecentContactsBlock() {
        List<RecentContact> contacts = new ArrayList<>(NimServer.me().recents.values());
        Collections.reverse(contacts);
        return contacts;
    }

    public void deleteRecentContact2(String account, SessionTypeEnum sessionType) {
        RecentContact contact = NimServer.me().recents.remove(sessionType + account);
        if (contact != null) {
            NimServer.fire(NimServer.current, "recentContactDeleted", contact);
        }
    }

    /** One store serves as local and server copy, so this removes the contact without telling. */
    public void deleteRoamingRecentContact(String account, SessionTypeEnum sessionType) {
        NimServer.me().recents.remove(sessionType + account);
    }

    public void saveMessageToLocal(IMMessage message, boolean notify) {
        NimServer.me().history.add(message);
    }

    public void deleteChattingHistory(IMMessage message) {
        NimServer.forget(NimServer.current, message);
    }

    public void sendCustomNotification(CustomNotification notification) {
        NimServer.notify(NimServer.current, notification.sessionId, notification.content);
    }
}
