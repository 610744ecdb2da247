// Stand-in for the IM SDK: observers of friend changes.
package com.netease.nimlib.sdk.friend;

import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;

public class FriendServiceObserve {
    public void observeFriendChangedNotify(Observer<FriendChangedNotify> observer, boolean register) {
        NimServer.observe("friendChanged", observer, register);
    }
}
