// Stand-in for the IM SDK: a change of the signed-in account's friends.
package com.netease.nimlib.sdk.friend.model;

import java.util.List;

public class FriendChangedNotify {
    public final List<String> deletedFriends;

    public FriendChangedNotify(List<String> deletedFriends) {
        this.deletedFriends = deletedFriends;
    }
}
