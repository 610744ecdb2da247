// Stand-in for the IM SDK: one account's record of a friend.
package com.netease.nimlib.sdk.friend.model;

import java.util.Map;

public class Friend {
    public String alias = "";
    public Map<String, Object> extension;
    public String serverExtension;
}
