// Stand-in for the IM SDK: an account and its token.
package com.netease.nimlib.sdk.auth;

public class LoginInfo {
    public final String account;
    public final String token;

    public LoginInfo(String account, String token) {
        this.account = account;
        this.token = token;
    }
}
