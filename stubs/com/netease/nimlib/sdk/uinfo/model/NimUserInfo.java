// Stand-in for the IM SDK: an account's public profile.
package com.netease.nimlib.sdk.uinfo.model;

public class NimUserInfo {
    public String name;
    public String avatar;
    public String email;
    public String extension;
}
