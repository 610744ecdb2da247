// Stand-in for the IM SDK: the client's online status.
package com.netease.nimlib.sdk;

public enum StatusCode {
    UNLOGIN,
    LOGINED,
    KICKOUT,
    KICK_BY_OTHER_CLIENT;

    /** A kicked client does not sign in again by itself. */
    public boolean wontAutoLogin() {
        return this == KICKOUT || this == KICK_BY_OTHER_CLIENT;
    }
}
