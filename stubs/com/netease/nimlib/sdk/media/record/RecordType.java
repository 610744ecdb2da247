// Stand-in for the IM SDK: the format of a voice recording.
package com.netease.nimlib.sdk.media.record;

public enum RecordType {
    AAC
}
