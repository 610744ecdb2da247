// Stand-in for the IM SDK: sign-in against the in-memory server.
package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.NimServer;

public class AuthService {
    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        return new InvocationFuture<>(NimServer.login(info.account, info.token), info);
    }

    public void logout() {
        NimServer.logout();
    }
}
