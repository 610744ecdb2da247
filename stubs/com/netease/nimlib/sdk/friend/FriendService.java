// Stand-in for the IM SDK: the signed-in account's friends and blacklist on the in-memory server.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.friend.constant.FriendFieldEnum;
import com.netease.nimlib.sdk.friend.model.Friend;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers from the in-memory NimServer and builds each future with its result code already set,
 * unlike the IM SDK, where FriendService is an interface whose requests go to the server.
 */
public class FriendService {
    public List<String> getFriendAccounts() {
        return new ArrayList<>(NimServer.me().friends.keySet());
    }

    public Friend getFriendByAccount(String account) {
        return NimServer.me().friends.get(account);
    }

    @SuppressWarnings("unchecked")
    public InvocationFuture<Void> updateFriendFields(String account, Map<FriendFieldEnum, Object> fields) {
        Friend friend = getFriendByAccount(account);
        if (friend == null) {
            return new InvocationFuture<>(NimServer.NOT_FOUND, null);
        }
        for (Map.Entry<FriendFieldEnum, Object> field : fields.entrySet()) {
            if (field.getKey() == FriendFieldEnum.ALIAS) {
                friend.alias = (String) field.getValue();
            } else {
                friend.extension = (Map<String, Object>) field.getValue();
            }
        }
        return new InvocationFuture<>(NimServer.OK, null);
    }

    public boolean isInBlackList(String account) {
        return NimServer.me().blackList.contains(account);
    }

    public InvocationFuture<Void> addToBlackList(String account) {
        if (NimServer.account(account) == null) {
            return new InvocationFuture<>(NimServer.NOT_FOUND, null);
        }
        if (!isInBlackList(account)) {
            NimServer.me().blackList.add(account);
        }
        return new InvocationFuture<>(NimServer.OK, null);
    }

    public InvocationFuture<Void> removeFromBlackList(String account) {
        NimServer.me().blackList.remove(account);
        return new InvocationFuture<>(NimServer.OK, null);
    }

    public List<String> getBlackList() {
        return new ArrayList<>(NimServer.me().blackList);
    }
}
