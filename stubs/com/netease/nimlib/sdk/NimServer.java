// Stand-in for the IM SDK's client state and its server, in memory, in one process: accounts,
// friends, blacklists, each account's copies of its messages, recent contacts, and the observers
// of the signed-in account. Sign-in is a plain stand-in: the token an account was made with is
// accepted, any other refused. The public static calls below "server side" are what other users
// and the server do; the host example and the tests use them.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageReceipt;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NimServer {
    public static final int OK = 200;
    public static final int NOT_FOUND = 404;
    public static final int REFUSED = 302;
    /** The receiver has the sender on its blacklist. */
    public static final int IN_BLACKLIST = 7101;
    public static final int NOT_ALLOWED = 508;

    /** What the server keeps of one account. */
    public static final class Account {
        final String token;
        public final NimUserInfo info = new NimUserInfo();
        public final Map<String, Friend> friends = new LinkedHashMap<>();
        public final List<String> blackList = new ArrayList<>();
        public final List<IMMessage> history = new ArrayList<>();
        /** Keyed by session type and contact, oldest change first. */
        public final Map<String, RecentContact> recents = new LinkedHashMap<>();

        Account(String token) {
            this.token = token;
        }
    }

    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, List<Observer<?>>> observers = new HashMap<>();
    public static String current;
    static StatusCode status = StatusCode.UNLOGIN;

    private NimServer() {
    }

    public static Account account(String account) {
        return account == null ? null : accounts.get(account);
    }

    /** The signed-in account. */
    public static Account me() {
        return accounts.get(current);
    }

    public static void observe(String kind, Observer<?> observer, boolean register) {
        List<Observer<?>> list = observers.computeIfAbsent(kind, k -> new ArrayList<>());
        if (register) {
            list.add(observer);
        } else {
            list.remove(observer);
        }
    }

    /** Tells the observers of a kind, when the change is the signed-in account's. */
    @SuppressWarnings("unchecked")
    public static void fire(String account, String kind, Object event) {
        if (account == null || !account.equals(current)) {
            return;
        }
        for (Observer<?> observer : new ArrayList<>(observers.getOrDefault(kind, Collections.emptyList()))) {
            ((Observer<Object>) observer).onEvent(event);
        }
    }

    private static void setStatus(StatusCode code) {
        status = code;
        fire(current, "onlineStatus", code);
    }

    public static int login(String account, String token) {
        Account a = account(account);
        if (a == null || !a.token.equals(token)) {
            return REFUSED;
        }
        current = account;
        setStatus(StatusCode.LOGINED);
        fire(current, "loginSync", LoginSyncStatus.BEGIN_SYNC);
        fire(current, "loginSync", LoginSyncStatus.SYNC_COMPLETED);
        return OK;
    }

    public static void logout() {
        setStatus(StatusCode.UNLOGIN);
        current = null;
    }

    /** Stores the sender's copy and, unless refused, the receiver's; returns the outcome's code. */
    public static int deliver(IMMessage out) {
        Account to = account(out.sessionId);
        int code = to == null ? NOT_FOUND : to.blackList.contains(out.fromAccount) ? IN_BLACKLIST : OK;
        if (out.attachment != null && code == OK) {
            out.attachment.url = "stub://nim/" + out.attachment.md5;
            out.attachStatus = AttachStatusEnum.transferred;
        }
        out.status = code == OK ? MsgStatusEnum.success : MsgStatusEnum.fail;
        account(out.fromAccount).history.add(out);
        touch(out.fromAccount, out, false);
        fire(out.fromAccount, "msgStatus", out);
        if (code == OK) {
            IMMessage in = out.copy();
            in.direct = MsgDirectionEnum.In;
            in.sessionId = out.fromAccount;
            in.status = MsgStatusEnum.unread;
            to.history.add(in);
            fire(out.sessionId, "receiveMessage", Collections.singletonList(in));
            touch(out.sessionId, in, in.config.enableUnreadCount);
        }
        return code;
    }

    /** Makes the message the newest of its conversation in the owner's recent contacts. */
    private static void touch(String owner, IMMessage message, boolean unread) {
        Map<String, RecentContact> recents = account(owner).recents;
        String key = message.sessionType + message.sessionId;
        RecentContact contact = recents.remove(key);
        if (contact == null) {
            contact = new RecentContact(message.sessionId, message.sessionType);
        }
        contact.recentMessageId = message.uuid;
        contact.unreadCount += unread ? 1 : 0;
        recents.put(key, contact);
        fire(owner, "recentContact", Collections.singletonList(contact));
    }

    /** The sender takes back its own message from both sides. */
    public static int revoke(String sender, String uuid) {
        IMMessage mine = find(sender, uuid);
        if (mine == null || !sender.equals(mine.fromAccount)) {
            return NOT_ALLOWED;
        }
        forget(sender, mine);
        IMMessage theirs = find(mine.sessionId, uuid);
        if (theirs != null) {
            forget(mine.sessionId, theirs);
            fire(mine.sessionId, "revokeMessage", new RevokeMsgNotification(theirs, sender));
        }
        return OK;
    }

    /**
     * Takes the message out of the owner's history; the conversation's recent contact then names
     * the newest message left in it, or is removed when none is left. No observer is told.
     */
    public static void forget(String owner, IMMessage message) {
        Account a = account(owner);
        a.history.removeIf(m -> m.uuid.equals(message.uuid));
        String key = message.sessionType + message.sessionId;
        RecentContact contact = a.recents.get(key);
        if (contact == null) {
            return;
        }
        for (int i = a.history.size() - 1; i >= 0; i--) {
            IMMessage m = a.history.get(i);
            if (m.sessionType == message.sessionType && m.sessionId.equals(message.sessionId)) {
                contact.recentMessageId = m.uuid;
                return;
            }
        }
        a.recents.remove(key);
    }

    public static IMMessage find(String owner, String uuid) {
        for (IMMessage message : account(owner).history) {
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    /** The reader has read what the peer sent it up to the time; the peer's copies say so. */
    public static void receipt(String reader, String peer, long time) {
        for (IMMessage message : account(peer).history) {
            if (reader.equals(message.sessionId) && message.direct == MsgDirectionEnum.Out && message.time <= time) {
                message.isRemoteRead = true;
            }
        }
        fire(peer, "messageReceipt", Collections.singletonList(new MessageReceipt(reader, time)));
    }

    public static void notify(String from, String to, String content) {
        CustomNotification notification = new CustomNotification();
        notification.sessionId = from;
        notification.sessionType = SessionTypeEnum.P2P;
        notification.fromAccount = from;
        notification.content = content;
        notification.time = System.currentTimeMillis();
        fire(to, "customNotification", notification);
    }

    // ---- server side ----

    /** The fresh state of an app's start: no accounts, no one signed in, no observers, no calls. */
    public static void reset() {
        accounts.clear();
        observers.clear();
        current = null;
        status = StatusCode.UNLOGIN;
        AVChatManager.reset();
    }

    public static void createAccount(String account, String token, String name, String avatar, String email, String extension) {
        Account a = new Account(token);
        a.info.name = name;
        a.info.avatar = avatar;
        a.info.email = email;
        a.info.extension = extension;
        accounts.put(account, a);
    }

    public static void makeFriends(String one, String other) {
        account(one).friends.put(other, new Friend());
        account(other).friends.put(one, new Friend());
    }

    /**
     * A peer sends the signed-in account a message: type text, image or audio (content is the
     * file's path; duration in ms) or avchat; tag, if any, goes in the remote extension.
     */
    public static IMMessage peerSend(String from, String type, String content, long duration, String tag, boolean roaming) {
        IMMessage message;
        if ("image".equals(type)) {
            message = MessageBuilder.createImageMessage(current, SessionTypeEnum.P2P, new File(content));
        } else if ("audio".equals(type)) {
            message = MessageBuilder.createAudioMessage(current, SessionTypeEnum.P2P, new File(content), duration);
        } else {
            message = MessageBuilder.createTextMessage(current, SessionTypeEnum.P2P, content);
            message.msgType = MsgTypeEnum.valueOf(type);
        }
        message.fromAccount = from;
        if (tag != null) {
            message.remoteExtension = Collections.singletonMap("tag", tag);
        }
        message.config.enableRoaming = roaming;
        deliver(message);
        return message;
    }

    public static void peerNotify(String from, String content) {
        notify(from, current, content);
    }

    /** A peer reads all that the signed-in account sent it. */
    public static void peerRead(String from) {
        receipt(from, current, System.currentTimeMillis());
    }

    public static void publishOnline(String account, int value) {
        fire(current, "eventChanged", Collections.singletonList(new Event(account, value)));
    }

    public static void peerDeleteFriend(String from) {
        account(from).friends.remove(current);
        me().friends.remove(from);
        fire(current, "friendChanged", new FriendChangedNotify(Collections.singletonList(from)));
    }

    /** The server signs the signed-in account out. */
    public static void kick() {
        setStatus(StatusCode.KICKOUT);
        current = null;
    }
}
