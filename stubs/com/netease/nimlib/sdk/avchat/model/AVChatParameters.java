// Stand-in for the voice-call SDK: call settings, kept by key.
package com.netease.nimlib.sdk.avchat.model;

import java.util.HashMap;
import java.util.Map;

public class AVChatParameters {
    public static final String KEY_AUDIO_CALL_PROXIMITY = "audio_call_proximity";
    public static final String KEY_AUDIO_HIGH_QUALITY = "audio_high_quality";
    private final Map<String, Boolean> values = new HashMap<>();

    public void setBoolean(String key, boolean value) {
        values.put(key, value);
    }
}
