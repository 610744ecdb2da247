// Stand-in for the IM SDK: profiles from the in-memory server.
package com.netease.nimlib.sdk.uinfo;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimServer;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * A class here, not the SDK interface; fetchUserInfo finishes at once.
 */
public class UserService {
    public NimUserInfo getUserInfo(String account) {
        NimServer.Account a = NimServer.account(account);
        return a == null ? null : a.info;
    }

    public InvocationFuture<List<NimUserInfo>> fetchUserInfo(List<String> accounts) {
        List<NimUserInfo> found = new ArrayList<>();
        for (String account : accounts) {
            NimUserInfo info = getUserInfo(account);
            if (info != null) {
                found.add(info);
            }
        }
        return new InvocationFuture<>(NimServer.OK, found);
    }
}
